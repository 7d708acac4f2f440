/*
 * Drives MainActivity under Robolectric and checks, through the KukuPip interface the page sees,
 * the results that KukuPipBridge is expected to give. Each test starts from a created, started and
 * resumed activity whose WebView has loaded the intent's page. The tests then change shadow state
 * (the picture-in-picture system feature, the app-op mode, which intents resolve) and call the
 * interface or the activity's callbacks. Results are read back from the bridge's stored
 * eligibility and ratio, the JSON string returned to the page, started intents and the WebView's
 * last evaluated script.
 */
package com.zallara.remote

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.util.Rational
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://remote.example/tv"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The page address travels as the intent's data, which onCreate passes to loadUrl.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN, Uri.parse(page)))
    /**
     * Custom getters, so each read sees the activity as it is after setup, not at construction.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity).contentView as WebView
    /**
     * The very object registered under "KukuPip", as the page would reach it.
     */
    private val kukuPip get() = shadowOf(webView).getJavascriptInterface("KukuPip") as MainActivity.KukuPip

    /**
     * The bridge fields are reached without an instance and would carry over from earlier tests,
     * so they are reset to not eligible and 16:9 before each setup.
     */
    @Before
    fun setUp() {
        KukuPipBridge.autoEnterEligible = false
        KukuPipBridge.aspectWidth = 16
        KukuPipBridge.aspectHeight = 9
        pipSupported(true)
        controller.setup()
    }

    private fun pipSupported(supported: Boolean) =
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, supported)

    /**
     * Sets the picture-in-picture app-op for this process's uid and package; the tests use it to
     * allow or refuse entry.
     */
    private fun pipMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, mode)

    private fun ratio() = Rational(KukuPipBridge.aspectWidth, KukuPipBridge.aspectHeight)

    @Test
    fun startLoadsThePageWithKukuPip() {
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        assertTrue(shadowOf(webView).getJavascriptInterface("KukuPip") is MainActivity.KukuPip)
    }

    @Test
    fun pageUpdateStoresEligibilityAndRatio() {
        kukuPip.updateAutoPipState(true, 4, 3)
        assertTrue(KukuPipBridge.autoEnterEligible)
        assertEquals(Rational(4, 3), ratio())
        // A zero width and negative height are expected to leave the stored 4:3 ratio unchanged
        // while eligibility is still cleared.
        kukuPip.updateAutoPipState(false, 0, -5)
        assertFalse(KukuPipBridge.autoEnterEligible)
        assertEquals(Rational(4, 3), ratio())
        // Eligibility is expected to be stored even when the device lacks the feature.
        pipSupported(false)
        kukuPip.updateAutoPipState(true, 1, 2)
        assertTrue(KukuPipBridge.autoEnterEligible)
    }

    @Test
    fun leavingEntersPipOnlyWhenEligibleAndAllowed() {
        kukuPip.updateAutoPipState(false, 4, 3)
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        kukuPip.updateAutoPipState(true, 4, 3)
        // MODE_IGNORED blocks the entry, while MODE_DEFAULT is expected to allow it.
        pipMode(AppOpsManager.MODE_IGNORED)
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        pipMode(AppOpsManager.MODE_DEFAULT)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun enterNowAnswersThePage() {
        pipSupported(false)
        assertEquals("""{"entered":false,"permissionRequired":false,"supported":false}""", kukuPip.enterPipNow(4, 3))
        // An unsupported device answers all false and keeps the default ratio.
        assertEquals(Rational(16, 9), ratio())
        pipSupported(true)
        // A refused app-op is expected to report permissionRequired and open the
        // picture-in-picture settings for this package.
        pipMode(AppOpsManager.MODE_IGNORED)
        assertEquals("""{"entered":false,"permissionRequired":true,"supported":true}""", kukuPip.enterPipNow(4, 3))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertFalse(activity.isInPictureInPictureMode)
        // From here only resolvable intents start; with only the details screen registered, it is
        // expected as the fallback.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            details, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" } })
        kukuPip.enterPipNow(4, 3)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        pipMode(AppOpsManager.MODE_ALLOWED)
        // Entry succeeds only once allowed, and the 5:4 ratio is then stored.
        assertEquals("""{"entered":true,"permissionRequired":false,"supported":true}""", kukuPip.enterPipNow(5, 4))
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(5, 4), ratio())
    }

    @Test
    fun modeChangeTellsThePage() {
        activity.onPictureInPictureModeChanged(true, Configuration())
        // Runs any work posted to the main looper before the script is read.
        ShadowLooper.idleMainLooper()
        val entered = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertTrue(entered.contains("systemPip='1'") && entered.contains("'kuku-system-pip',{detail:{active:true}}"))
        activity.onPictureInPictureModeChanged(false, Configuration())
        ShadowLooper.idleMainLooper()
        val left = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(left.contains("systemPip='0'") && left.contains("{detail:{active:false}}"))
    }

    @Test
    fun ratioIsClampedAndParamsCarryAutoEnter() {
        // Expects a zero width to fall back to 16:9, ratios beyond 239:100 or 100:239 to clamp to
        // those limits, and 100001:70001 to come back as 50001/35001.
        assertEquals(Rational(16, 9), KukuPipBridge.clampedRational(0, 5))
        assertEquals(Rational(239, 100), KukuPipBridge.clampedRational(1000, 100))
        assertEquals(Rational(100, 239), KukuPipBridge.clampedRational(100, 1000))
        assertEquals(Rational(50001, 35001), KukuPipBridge.clampedRational(100001, 70001))
        val params = KukuPipBridge.buildParams(4, 3, true)
        assertEquals(Rational(4, 3), params.aspectRatio)
        assertTrue(params.isAutoEnterEnabled)
        assertFalse(params.isSeamlessResizeEnabled)
    }
}
