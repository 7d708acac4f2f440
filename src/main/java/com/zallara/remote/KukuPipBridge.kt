/*
 * Keeps picture-in-picture state for an activity that hosts a web page, and handles entering the
 * mode, auto-entry and telling the page when the mode changes. updateAutoPipState and enterPipNow
 * store eligibility and an aspect ratio in shared volatile fields. Later calls read them back:
 * maybeEnterOnUserLeave, and the update that is posted to the UI thread. Every path builds its
 * parameters through buildParams, which clamps the ratio with clampedRational. The app-ops
 * picture-in-picture op controls whether the activity may enter.
 */
package com.zallara.remote

import android.app.Activity
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Rational
import android.webkit.WebView

object KukuPipBridge {
    /**
     * Ratios outside 100/239 to 239/100 are clamped to these bounds, the range the platform
     * accepts for picture-in-picture.
     */
    private val MIN_PIP_RATIONAL = Rational(100, 239)
    private val MAX_PIP_RATIONAL = Rational(239, 100)
    private val DEFAULT_PIP_RATIONAL = Rational(16, 9)

    /**
     * Volatile because callers write these fields and a runnable on the UI thread reads them
     * later.
     */
    @Volatile
    var autoEnterEligible: Boolean = false

    @Volatile
    var aspectWidth: Int = 16

    @Volatile
    var aspectHeight: Int = 9

    fun updateAutoPipState(
        activity: Activity,
        autoEnterEligible: Boolean,
        aspectWidth: Int,
        aspectHeight: Int,
    ) {
        // Eligibility is stored even when the early returns below skip applying it, so
        // maybeEnterOnUserLeave still sees it.
        this.autoEnterEligible = autoEnterEligible
        // A zero or negative side keeps the previous ratio instead of overwriting it.
        if (aspectWidth > 0 && aspectHeight > 0) {
            this.aspectWidth = aspectWidth
            this.aspectHeight = aspectHeight
        }
        if (!isPipSupported(activity) || activity.isFinishing || activity.isDestroyed) return
        // Before Android 12 there is no auto-enter flag, so params are pushed only while already
        // in picture-in-picture, to update the ratio of the live window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !activity.isInPictureInPictureMode) return
        activity.runOnUiThread { applyAutoPipState(activity, autoEnterEligible) }
    }

    /**
     * Enters at once with auto-enter on, using the last stored ratio, and does nothing unless the
     * last update marked the state eligible.
     */
    fun maybeEnterOnUserLeave(activity: Activity) {
        if (!autoEnterEligible) return
        if (activity.isInPictureInPictureMode) return
        if (activity.isFinishing || activity.isDestroyed || !isPipSupported(activity)) return
        if (!isPipPermissionAllowed(activity)) return
        // A failed entry is swallowed, so leaving the activity never throws from here.
        runCatching {
            activity.enterPictureInPictureMode(buildParams(aspectWidth, aspectHeight, true))
        }
    }

    fun notifyWebViewPipChanged(view: WebView?, active: Boolean) {
        if (view == null) return
        view.post { evaluatePipStateScript(active, view) }
    }

    /**
     * An unsupported or closing activity gets supported false before any ratio is stored. When
     * permission is denied, the ratio is stored first, then the settings screen is opened and
     * permissionRequired is reported.
     */
    fun enterPipNow(activity: Activity, aspectWidth: Int, aspectHeight: Int): EnterPipOutcome {
        if (!isPipSupported(activity) || activity.isFinishing || activity.isDestroyed) {
            return EnterPipOutcome(entered = false, permissionRequired = false, supported = false)
        }
        if (aspectWidth > 0 && aspectHeight > 0) {
            this.aspectWidth = aspectWidth
            this.aspectHeight = aspectHeight
        }
        if (!isPipPermissionAllowed(activity)) {
            openPipPermissionSettings(activity)
            return EnterPipOutcome(entered = false, permissionRequired = true, supported = true)
        }
        // Any exception counts as not entered.
        val entered = runCatching {
            activity.enterPictureInPictureMode(buildParams(this.aspectWidth, this.aspectHeight, autoEnterEligible))
        }.getOrDefault(false)
        return EnterPipOutcome(entered = entered, permissionRequired = false, supported = true)
    }

    fun isPipPermissionAllowed(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return true
        val mode = appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            Process.myUid(),
            context.packageName,
        )
        // The default mode counts as allowed: the user has not turned picture-in-picture off.
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT
    }

    fun openPipPermissionSettings(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val packageUri = Uri.parse("package:${activity.packageName}")
        val intent = Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", packageUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If starting the settings screen throws, runCatching turns that into false so the
        // fallback below runs.
        val launched = runCatching {
            activity.startActivity(intent)
            true
        }.getOrDefault(false)
        if (launched) return
        // Fall back to the app details screen when the PiP settings screen is unavailable.
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun isPipSupported(activity: Activity): Boolean =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun applyAutoPipState(activity: Activity, eligible: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return
        runCatching {
            // Auto-enter is requested only when the app-ops permission is allowed at the moment
            // the runnable runs.
            val allowAutoEnter = eligible && isPipPermissionAllowed(activity)
            activity.setPictureInPictureParams(buildParams(aspectWidth, aspectHeight, allowAutoEnter))
        }
    }

    private fun evaluatePipStateScript(active: Boolean, view: WebView) {
        // The WebView and its JavaScript timers are resumed before the event is dispatched, so a
        // paused page can react to it.
        if (active) {
            runCatching {
                view.onResume()
                view.resumeTimers()
            }
        }
        val flag = if (active) "1" else "0"
        val detail = "detail:{active:$active}"
        // Sets data-system-pip on the root element to 1 or 0 and fires a kuku-system-pip event
        // whose detail.active matches; for example, active true gives '1' and {active:true}.
        val script = "(function(){document.documentElement.dataset.systemPip='$flag';" +
            "window.dispatchEvent(new CustomEvent('kuku-system-pip',{$detail}));})();"
        view.evaluateJavascript(script, null)
    }

    fun buildParams(width: Int, height: Int, autoEnterEnabled: Boolean): PictureInPictureParams {
        val ratio = clampedRational(width, height)
        val builder = PictureInPictureParams.Builder().setAspectRatio(ratio)
        // Auto-enter and seamless resize exist only from Android 12, so earlier versions get only
        // the ratio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnterEnabled)
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    fun clampedRational(width: Int, height: Int): Rational {
        if (width <= 0 || height <= 0) return DEFAULT_PIP_RATIONAL
        var safeWidth = width.toLong()
        var safeHeight = height.toLong()
        // Halve both sides until they fit, keeping roughly the same ratio.
        while (safeWidth > 65_536L || safeHeight > 65_536L) {
            safeWidth = (safeWidth + 1) ushr 1
            safeHeight = (safeHeight + 1) ushr 1
        }
        val candidate = Rational(safeWidth.toInt().coerceAtLeast(1), safeHeight.toInt().coerceAtLeast(1))
        if (candidate.isNaN || candidate.isInfinite || candidate.isZero) return DEFAULT_PIP_RATIONAL
        // For example, 1000x100 is 10, which is above 239/100, so MAX_PIP_RATIONAL is returned.
        if (candidate < MIN_PIP_RATIONAL) return MIN_PIP_RATIONAL
        if (candidate > MAX_PIP_RATIONAL) return MAX_PIP_RATIONAL
        return candidate
    }

    /**
     * supported false means nothing was attempted. permissionRequired true means the settings
     * screen was opened instead of entering.
     */
    data class EnterPipOutcome(
        val entered: Boolean,
        val permissionRequired: Boolean,
        val supported: Boolean,
    )
}
