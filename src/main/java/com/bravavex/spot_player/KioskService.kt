/*
 * Relaunches MainActivity from a foreground service while the provisioning and kiosk preferences
 * are both on. onCreate goes foreground with an ongoing notification, takes a Wi-Fi lock and posts
 * the watchdog on the main-thread handler. ensureForeground and onStartCommand read the same two
 * preferences and, when either is off, remove the pending watchdog and stop the service.
 */
package com.bravavex.spot_player

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.compat.ForegroundCompat
import app.kiosk.KioskCompat
import app.kiosk.TaskRunnable

/**
 * Foreground service that relaunches [MainActivity] while kiosk and provisioning
 * mode are enabled, and holds a high-performance Wi-Fi lock while running.
 */
class KioskService : Service() {

    companion object {
        /**
         * Brings [MainActivity] back to the front when the app process is not in the
         * foreground; stops the service when kiosk or provisioning mode is turned off.
         */
        @JvmStatic
        fun ensureForeground(service: KioskService) {
            // Same prefs file and keys as onStartCommand, so both paths agree on when kiosk mode
            // counts as off.
            val prefs = service.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
            if (prefs.getBoolean("provisioning_mode_enabled", true) &&
                prefs.getBoolean("kiosk_mode", true)
            ) {
                // Returns quietly if the service, the process list or this process's entry is
                // missing; the service then neither relaunches the activity nor stops.
                val activityManager =
                    service.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
                val processes = activityManager.runningAppProcesses ?: return
                val myPid = android.os.Process.myPid()
                val info = processes.firstOrNull { it.pid == myPid } ?: return
                val importance = info.importance
                // Any importance other than foreground, for example visible, counts as
                // backgrounded and triggers a relaunch.
                if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.d(
                        "SpotKioskService",
                        "Not in foreground (importance=$importance), relaunching MainActivity"
                    )
                    val intent = Intent(service, MainActivity::class.java)
                    // NEW_TASK is required when starting an activity from a service; the other two
                    // flags reuse an existing MainActivity instead of stacking another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    try {
                        service.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("SpotKioskService", "Failed to relaunch MainActivity: ${e.message}", e)
                    }
                }
                // Leaves the service running; only the disabled-preference path below stops it.
                return
            }
            Log.d("SpotKioskService", "Kiosk mode disabled at runtime, stopping")
            // Removing the pending post first keeps the watchdog from running after stopSelf.
            service.handler.removeCallbacks(service.watchdog)
            service.stopSelf()
        }
    }

    /**
     * Public so the companion's ensureForeground can remove the watchdog; posts run on the main
     * thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private val watchdog = TaskRunnable(0, this)
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("SpotKioskService", "KioskService created")
        // Channels exist only from API 26; the channel is built only when findKioskChannel returns
        // none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (KioskCompat.findKioskChannel(notificationManager) == null) {
                KioskCompat.prepareKioskChannel()
                val created = KioskCompat.createKioskChannel()
                KioskCompat.describeChannel(created)
                KioskCompat.hideBadge(created)
                notificationManager.createNotificationChannel(created)
            }
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping the
        // notification reopens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, KioskCompat.CHANNEL_ID)
            .setContentTitle("Spot Player")
            .setContentText("Digital signage running")
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // From API 34 the foreground start goes through ForegroundCompat; earlier versions call
        // startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startKioskService(this, notification)
        } else {
            startForeground(4711, notification)
        }
        
        // Lock failures are only logged; the service keeps running without the lock.
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                val lock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "${packageName}:spot-wifi"
                )
                // Not reference counted, so the single release in onDestroy frees it no matter how
                // often it was acquired.
                lock.setReferenceCounted(false)
                lock.acquire()
                wifiLock = lock
                Log.d("SpotKioskService", "High-performance Wi-Fi lock acquired")
            }
        } catch (e: Exception) {
            Log.e("SpotKioskService", "Failed to acquire Wi-Fi lock: ${e.message}", e)
        }
        
        handler.postDelayed(watchdog, 2_000L)
    }

    override fun onDestroy() {
        Log.d("SpotKioskService", "KioskService destroyed")
        handler.removeCallbacks(watchdog)
        
        try {
            // Null or unheld locks are skipped; the finally clears the field even if release
            // throws.
            wifiLock?.takeIf { it.isHeld }?.release()
            Log.d("SpotKioskService", "High-performance Wi-Fi lock released")
        } catch (e: Exception) {
            Log.e("SpotKioskService", "Failed to release Wi-Fi lock: ${e.message}", e)
        } finally {
            wifiLock = null
        }
        
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        // Both provisioning and kiosk mode default to true when not yet set.
        val kioskPrefEnabled = prefs.getBoolean("provisioning_mode_enabled", true) &&
            prefs.getBoolean("kiosk_mode", true)
        // START_NOT_STICKY keeps the system from recreating a service that has just stopped
        // itself.
        if (!kioskPrefEnabled) {
            Log.d("SpotKioskService", "Kiosk mode disabled, stopping service")
            handler.removeCallbacks(watchdog)
            stopSelf()
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
