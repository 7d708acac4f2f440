/*
 * The app's start on Robolectric, the host that stands in for a device; Surefire's default run skips it.
 * mvn -q test -Dtest=StartApp -Dpage=<address>
 */
package com.zallara.remote

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN, Uri.parse(System.getProperty("page")))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("loaded ${shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl}")
    }
}
