/*
 * The app's start: shows the web page that the starting intent names and joins it to KukuPipBridge.
 * The page calls the KukuPip interface; leaving the app and mode changes are handed on here.
 */
package com.zallara.remote

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

class MainActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(KukuPip(), "KukuPip")
        setContentView(webView)
        intent.dataString?.let { webView.loadUrl(it) }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        KukuPipBridge.maybeEnterOnUserLeave(this)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        KukuPipBridge.notifyWebViewPipChanged(webView, isInPictureInPictureMode)
    }

    /** The page's calls arrive on the WebView's bridge thread. */
    inner class KukuPip {
        @JavascriptInterface
        fun updateAutoPipState(eligible: Boolean, width: Int, height: Int) =
            KukuPipBridge.updateAutoPipState(this@MainActivity, eligible, width, height)

        @JavascriptInterface
        fun enterPipNow(width: Int, height: Int): String {
            val outcome = KukuPipBridge.enterPipNow(this@MainActivity, width, height)
            return "{\"entered\":${outcome.entered},\"permissionRequired\":${outcome.permissionRequired}," +
                "\"supported\":${outcome.supported}}"
        }
    }
}
