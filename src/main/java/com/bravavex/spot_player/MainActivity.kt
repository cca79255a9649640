/*
 * Hosts the Flutter player UI and links it to native code. During engine setup it binds HDMI and
 * metrics event streams plus installer, settings and display method channels, then manages
 * fullscreen, orientation and display mode for the device. Kiosk behaviour depends on two booleans
 * in the spot_player_prefs store, both defaulting to true; together they hide the system bars,
 * swallow Back and start the kiosk and provisioning helpers. The same store carries state across
 * launches: a saved HDMI mode, a saved rotation, and a flag that stops orientation requests once
 * the display has ignored one. Three main-thread handlers hold delayed work, and onDestroy cancels
 * it.
 */
package com.bravavex.spot_player

import app.kiosk.ApkInstaller
import app.kiosk.DisplayChannelHandler
import app.kiosk.HdmiMonitor
import app.metrics.SpotMetricsMonitor
import launch.KioskStarter
import work.ProvisioningStarter
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Main-thread queue that resetDisplayMode and onDestroy empty completely with
     * removeCallbacksAndMessages(null), in the same step that clears pendingResult.
     */
    @JvmField val modeHandler = Handler(Looper.getMainLooper())
    /**
     * Used only for orientation verification checks; applyOrientation empties it before each new
     * request so a check left over from an earlier request cannot fire.
     */
    val orientationHandler = Handler(Looper.getMainLooper())
    /**
     * Channel reply still owed to Dart; a MethodChannel.Result may be answered only once, so
     * whoever replies must null it, as resetDisplayMode does.
     */
    @JvmField var pendingResult: MethodChannel.Result? = null

    companion object {
        /**
         * Builds the reply map for display-mode requests; for example resetDisplayMode sends
         * requested=true, honored=false, reason="superseded", error=null.
         */
        @JvmStatic fun buildResultMap(
            requested: Boolean, honored: Boolean, reason: String?, error: String?
        ): Map<String, Any?> = mapOf(
            "requested" to requested,
            "honored" to honored,
            "reason" to reason,
            "error" to error
        )
    }

    /**
     * Engine passed to configureFlutterEngine; cleared in onDestroy. A field, so that no getter
     * clashes with the base class's getFlutterEngine().
     */
    @JvmField var flutterEngine: FlutterEngine? = null

    /**
     * Registers the HDMI, metrics and installer channels, then calls super, which registers the
     * generated Flutter plugins, then the settings and display channels; each channel name must
     * match the Dart side exactly.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        this.flutterEngine = flutterEngine

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravavex.spot_player/hdmi"
        ).setStreamHandler(HdmiMonitor(applicationContext))

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravavex.spot_player/metrics"
        ).setStreamHandler(SpotMetricsMonitor(applicationContext))

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravavex.spot_player/installer"
        ).setMethodCallHandler(ApkInstaller(applicationContext))

        super.configureFlutterEngine(flutterEngine)

        // The settings and display channels use the same handler class and differ only in the
        // second argument.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravavex.spot_player/settings"
        ).setMethodCallHandler(DisplayChannelHandler(this, 0))

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravavex.spot_player/display"
        ).setMethodCallHandler(DisplayChannelHandler(this, 1))
    }

    @JvmField val resumeHandler = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause; the watchdog checks it first, so a callback that
     * still runs after a pause does nothing.
     */
    @JvmField var resumed = false
    /**
     * Counts how many times the watchdog re-attached a detached view; at 10 the watchdog stops
     * rescheduling itself.
     */
    @JvmField var retryCount = 0

    override fun onResume() {
        super.onResume()
        // Re-apply kiosk UI when activity resumes
        applyKioskUi()

        // Restart the resume watchdog.
        resumeHandler.removeCallbacks(resumeRunnable)
        retryCount = 0
        resumed = true
        // The first watchdog check runs 30 s after resume, and later checks follow every second.
        resumeHandler.postDelayed(resumeRunnable, 30000)
    }

    override fun onPause() {
        resumed = false
        retryCount = 0
        resumeHandler.removeCallbacks(resumeRunnable)
        super.onPause()
    }

    /**
     * Looks up the Flutter view by the list_container id, falling back to the last child of the
     * content view's first child group. If the view has no parent, it is re-added at full size.
     */
    val resumeRunnable: Runnable = Runnable {
        if (!resumed) return@Runnable
        try {
            val contentView = findViewById<android.view.ViewGroup>(android.R.id.content) ?: return@Runnable
            val flutterView = contentView.findViewById<android.view.View>(
                android.R.id.list_container
            ) ?: run {
                val cl = contentView.getChildAt(0) as? android.view.ViewGroup
                cl?.getChildAt(cl.childCount - 1)
            } ?: return@Runnable

            if (flutterView.parent == null) {
                contentView.removeAllViews()
                contentView.addView(
                    flutterView,
                    android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                Log.d("SpotMainActivity", "Recovered FlutterView on resume timeout (retry $retryCount)")

                // Ask the engine to force a re-render.
                retryCount++
                if (retryCount >= 10) {
                    flutterEngine?.lifecycleChannel?.appIsResumed()
                    Log.d("SpotMainActivity", "Sent lifecycle resumed to force re-render")
                }
            }

            // Keep polling until the retry limit is reached
            if (retryCount < 10) {
                resumeHandler.postDelayed(resumeRunnable, 1000)
            }
        } catch (e: Exception) {
            Log.e("SpotMainActivity", "Resume recovery error: ${e.message}", e)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-apply hidden navigation when window regains focus
        if (hasFocus) {
            applyKioskUi()
        }
    }

    /**
     * Both flags default to true, so a fresh install with no stored prefs runs in kiosk mode.
     * IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and hide again. This is also
     * called on resume and on focus regain so that the flags are set again.
     */
    fun applyKioskUi() {
        val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        val isKiosk = prefs.getBoolean("kiosk_mode", true)
        val isProvisioning = prefs.getBoolean("provisioning_mode_enabled", true)

        // Hide system bars in kiosk mode; show them otherwise.
        if (isProvisioning && isKiosk) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            return
        }

        // Zero clears every flag and restores the normal system bars.
        window.decorView.systemUiVisibility = 0
    }

    /**
     * In kiosk mode Back is consumed and the activity stays; otherwise the default handling
     * applies.
     */
    override fun onBackPressed() {
        val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        val isKiosk = prefs.getBoolean("kiosk_mode", true)
        val isProvisioning = prefs.getBoolean("provisioning_mode_enabled", true)

        if (isProvisioning && isKiosk) {
            return
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the display-mode step, so an orientation request and its 2 s check are
        // already queued at this point.
        restoreOrientation()

        // Re-apply the saved display mode, if any.
        try {
            val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
            val savedWidth = prefs.getInt("hdmi_mode_width", 0)
            val savedHeight = prefs.getInt("hdmi_mode_height", 0)
            // A zero width or height is the default, meaning no mode was saved, so the mode step
            // is skipped.
            if (savedWidth > 0 && savedHeight > 0) {
                val refresh = prefs.getFloat("hdmi_mode_refresh", 0f)
                val display = getCurrentDisplay()
                val modes = display?.supportedModes ?: emptyArray()
                // Physical size must match exactly and refresh rate within 0.01 Hz; if no
                // supported mode matches, the current mode is left unchanged.
                val match = modes.find {
                    it.physicalWidth == savedWidth &&
                        it.physicalHeight == savedHeight &&
                        kotlin.math.abs(it.refreshRate - refresh) < 0.01f
                }
                if (match != null) {
                    setPreferredDisplayMode(match.modeId)
                }
            }
        } catch (e: Exception) {
            Log.w("SpotMainActivity", "Could not re-apply saved display mode: ${e.message}")
        }

        // Keep screen on during playback.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Hide system bars for a clean fullscreen look
        applyKioskUi()

        val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        val isKiosk = prefs.getBoolean("kiosk_mode", true)
        val isProvisioning = prefs.getBoolean("provisioning_mode_enabled", true)

        // The kiosk and provisioning helpers start only when both flags are set, the same rule
        // applyKioskUi uses.
        if (isProvisioning && isKiosk) {
            KioskStarter.start(this)
            ProvisioningStarter.start(this)
        }
    }

    /** Returns the display this Activity is currently on (API-level safe). */
    fun getCurrentDisplay(): Display? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }
    }

    /** Checks whether the display honoured the requested orientation. The first check
     *  retries once after 3s; if the last check still fails, orientation management is
     *  disabled so the device follows its own rotation. */
    fun verifyOrientation(lastAttempt: Boolean) {
        // Returns early for non-fixed orientations, square displays, or when the size can't be
        // read. The size comes from the default display's real size, not from the activity window.
        if (isFinishing || isDestroyed) return
        @Suppress("DEPRECATION")
        val requested = requestedOrientation
        val expectPortrait = when (requested) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> true
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> false
            else -> return
        }
        val w: Int; val h: Int
        try {
            val dm = applicationContext.getSystemService(DisplayManager::class.java) ?: return
            val d = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return
            val size = Point()
            @Suppress("DEPRECATION")
            d.getRealSize(size)
            w = size.x; h = size.y
        } catch (e: Exception) { return }

        if (w == h) return
        val isPortrait = h > w
        if (isPortrait == expectPortrait) return

        // Example: landscape is requested and the real size is 1080x1920, so isPortrait is true
        // and does not match. The first check queues a final one 3 s later; if the size is still
        // 1080x1920, the request is dropped and the flag is saved.
        if (lastAttempt) {
            Log.w("SpotMainActivity", "Display ignored the requested orientation; following the display rotation instead")
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            // On later launches restoreOrientation reads this flag and skips orientation requests
            // entirely.
            getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("orientation_requests_ignored", true)
                .apply()
            return
        }

        orientationHandler.postDelayed({ verifyOrientation(lastAttempt = true) }, 3000L)
    }

    /** Request an orientation and check after 2s whether the display honoured it. */
    fun applyOrientation(orientation: Int) {
        // Cancels any pending check from an earlier call, so only the newest request is verified.
        // The check runs 2 s after the request and, on a mismatch, again at 5 s.
        orientationHandler.removeCallbacksAndMessages(null)
        @Suppress("DEPRECATION")
        setRequestedOrientation(orientation)
        orientationHandler.postDelayed({ verifyOrientation(lastAttempt = false) }, 2000L)
    }

    /** Persist the chosen mode so it survives reboots. */
    fun saveDisplayMode(mode: Display.Mode) {
        // Writes the keys that onCreate reads to re-apply the mode on the next launch.
        getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("hdmi_mode_width", mode.physicalWidth)
            .putInt("hdmi_mode_height", mode.physicalHeight)
            .putFloat("hdmi_mode_refresh", mode.refreshRate)
            .apply()
    }

    /** Drops the saved display mode and answers any pending mode request as superseded. */
    fun resetDisplayMode() {
        // Cancels queued mode work and answers the pending request as superseded, then nulls it so
        // it is never answered twice.
        modeHandler.removeCallbacksAndMessages(null)
        pendingResult?.success(buildResultMap(true, false, "superseded", null))
        pendingResult = null
        getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("hdmi_mode_width")
            .remove("hdmi_mode_height")
            .remove("hdmi_mode_refresh")
            .apply()
        try {
            // Mode id 0 means no preference, which leaves mode selection to the system.
            setPreferredDisplayMode(0)
        } catch (e: Exception) {
            Log.w("SpotMainActivity", "Could not clear display mode preference: ${e.message}")
        }
    }

    fun restoreOrientation() {
        val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("orientation_requests_ignored", false)) {
            @Suppress("DEPRECATION")
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            return
        }
        // The -1 default marks no saved rotation. Example: saved 1 (ROTATION_90) maps to
        // landscape, and saved 2 maps to reverse portrait.
        val saved = prefs.getInt("display_rotation", -1)
        if (saved in 0..3) {
            val o = when (saved) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            applyOrientation(o)
        } else {
            // Without a saved rotation, the physical mode's shape decides: 1920x1080 gives
            // landscape, 1080x1920 portrait, and a square mode unspecified, which
            // verifyOrientation then ignores.
            val display = @Suppress("DEPRECATION") windowManager.defaultDisplay
            val w = display!!.mode.physicalWidth
            val h = display.mode.physicalHeight
            applyOrientation(when { w > h -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; h > w -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED })
        }
    }

    /** Sets the preferred display mode, only if it differs from the current one. */
    fun setPreferredDisplayMode(preferredDisplayModeId: Int) {
        val attributes = window.attributes
        // Writes the attributes back only when the id changes, so an unchanged id does not push
        // the attributes to the window again.
        if (attributes.preferredDisplayModeId != preferredDisplayModeId) {
            attributes.preferredDisplayModeId = preferredDisplayModeId
            window.attributes = attributes
        }
    }

    override fun onDestroy() {
        // Cancels all delayed work so no callback runs against a destroyed activity; pendingResult
        // is dropped without a reply.
        modeHandler.removeCallbacksAndMessages(null)
        orientationHandler.removeCallbacksAndMessages(null)
        pendingResult = null
        resumed = false
        retryCount = 0
        resumeHandler.removeCallbacks(resumeRunnable)
        flutterEngine = null
        super.onDestroy()
    }

    /**
     * Arms a one-shot alarm that relaunches the app's launcher entry in a fresh task after
     * delayMs. Then, 300 ms later, it finishes every activity in the task, whether or not the
     * alarm was armed.
     */
    fun scheduleSelfRestart(delayMs: Long) {
        try {
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            launch?.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val pi: PendingIntent? = launch?.let {
                // On Android 14 and up, the PendingIntent creator explicitly allows the background
                // activity start that the relaunch needs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PendingIntent.getActivity(this, 23567, it,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                        ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle())
                } else {
                    @Suppress("DEPRECATION")
                    PendingIntent.getActivity(this, 23567, it,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                }
            }
            if (pi != null) {
                val am = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device, so
                // the relaunch waits until the device is awake.
                am.set(android.app.AlarmManager.ELAPSED_REALTIME,
                    android.os.SystemClock.elapsedRealtime() + delayMs, pi)
                Log.e("SpotMainActivity",
                    "scheduleSelfRestart: relaunch alarm armed for +${delayMs}ms")
            } else {
                Log.e("SpotMainActivity",
                    "scheduleSelfRestart: no launch intent for $packageName")
            }
        } catch (e: Exception) {
            Log.e("SpotMainActivity",
                "scheduleSelfRestart failed to arm alarm: ${e.message}", e)
        }
        // The short delay lets the alarm call and logging finish before the task closes.
        Handler(Looper.getMainLooper()).postDelayed({ finishAffinity() }, 300L)
    }
}
