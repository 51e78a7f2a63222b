/*
 * Keeps a foreground service running that streams the device's position to the dispatch server.
 * onStartCommand checks permission, promotes the service to the foreground with an ongoing
 * notification, then on the first start registers periodic fused-location updates and also fetches
 * one immediate fix; later starts fetch a fix only when the immediate extra is true. Periodic
 * callbacks and one-shot fixes all go through publish, which throttles, records status in the
 * "driver" preferences and uploads on an IO coroutine. onDestroy unregisters the callback and
 * cancels pending uploads.
 */
package cy.com.taxi.limassol.driver

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.shared.NotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DriverLocationService : Service() {
    /**
     * SupervisorJob stops one failing upload from cancelling the other uploads in the scope; the
     * whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use, which happens inside publish's IO coroutine.
     */
    private val api by lazy { DriverApi(this, "https://dispatch.example/") }
    private lateinit var fused: FusedLocationProviderClient
    /**
     * Prevents the callback from being registered twice across repeated onStartCommand calls;
     * reset in onDestroy.
     */
    private var updatesStarted = false
    /**
     * Starting at 0 means the first periodic fix is never throttled.
     */
    private var lastSentAt = 0L

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannel(this)
        // Must be set before onStartCommand, because startUpdates and sendImmediateLocation both
        // use fused.
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without permission the reason is stored under gps_last_error and the service stops;
        // START_NOT_STICKY keeps the system from recreating it.
        if (!hasLocationPermission()) {
            getSharedPreferences("driver", MODE_PRIVATE).edit()
                .putString("gps_last_error", "Location permission is not allowed.")
                .apply()
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = NotificationCompat.Builder(this, "taxi_updates")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Cabnet Driver is online")
            .setContentText("Live position sharing is active")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
        // The location foreground-service type exists only from API 29, so earlier versions pass
        // 0.
        val locationType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        // Runs before any location request, since a service started through startForegroundService
        // must enter the foreground promptly.
        ServiceCompat.startForeground(this, 9001, notification, locationType)
        // A null intent, as delivered on a sticky restart, counts as false.
        val immediate = intent?.getBooleanExtra(EXTRA_IMMEDIATE, false) == true
        // Example: a first start with immediate=false still sends a fix; a second start with false
        // does nothing more; a second start with true fetches a fresh fix.
        if (!updatesStarted) {
            startUpdates()
            sendImmediateLocation()
        } else if (immediate) {
            sendImmediateLocation()
        }
        return START_STICKY
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse permission is enough.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun startUpdates() {
        if (!hasLocationPermission() || updatesStarted) return
        val prefs = getSharedPreferences("driver", MODE_PRIVATE)
        // Example: a stored 2 becomes 5 s, 120 becomes 60 s, and a missing value gives 10 s.
        val seconds = prefs.getInt("location_interval_seconds", 10).coerceIn(5, 60)
        val intervalMs = seconds * 1000L
        // Example: a 10 s interval gives a 5000 ms minimum, while 5 s gives 2500 ms, which is
        // raised to 3000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis((intervalMs / 2).coerceAtLeast(3000L))
            .setWaitForAccurateLocation(false)
            .build()
        // Callbacks run on the main looper, so lastSentAt is updated from the main thread.
        fused.requestLocationUpdates(request, callback, mainLooper)
        updatesStarted = true
    }

    private fun sendImmediateLocation() {
        if (!hasLocationPermission()) return
        // Captured before the request, so the cached fix's age is measured against the time of the
        // request.
        val requestStartedAt = System.currentTimeMillis()
        try {
            // Cached fix is only used if it is at most two minutes old.
            fused.lastLocation.addOnSuccessListener { location ->
                if (location != null && requestStartedAt - location.time <= 120_000L) {
                    publish(location, force = true)
                }
            }
            val cancellation = CancellationTokenSource()
            // A fresh fix is requested alongside the cached one, and both are forced, so one call
            // can cause two uploads; a null result publishes nothing and records no error.
            fused.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellation.token
            ).addOnSuccessListener { location ->
                if (location != null) publish(location, force = true)
            }.addOnFailureListener { error ->
                getSharedPreferences("driver", MODE_PRIVATE).edit()
                    .putString("gps_last_error", error.message ?: "Unable to get current GPS position.")
                    .apply()
            }
        } catch (error: Throwable) {
            // Exceptions thrown synchronously by the fused calls are recorded instead of escaping
            // from onStartCommand.
            getSharedPreferences("driver", MODE_PRIVATE).edit()
                .putString("gps_last_error", error.message ?: "Unable to request current GPS position.")
                .apply()
        }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location in a batch is published.
            val location = result.lastLocation ?: return
            publish(location, force = false)
        }
    }

    private fun publish(location: Location, force: Boolean) {
        // Example: a periodic fix 1000 ms after the last send is dropped, while a forced fix is
        // sent and also resets lastSentAt, so periodic fixes in the next 2500 ms are dropped.
        val now = System.currentTimeMillis()
        // Throttle periodic updates; forced sends bypass the limit.
        if (!force && now - lastSentAt < 2500) return
        // A fix at exactly 0,0 is dropped without touching lastSentAt or the preferences.
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        // Set before the upload, so throttling counts attempts, not successes.
        lastSentAt = now
        // Clearing gps_last_error here stops an old failure message from outliving a newer fix.
        getSharedPreferences("driver", MODE_PRIVATE).edit()
            .putLong("gps_last_device_fix_at", location.time)
            .putLong("gps_last_send_started_at", now)
            .putFloat("gps_last_accuracy", location.accuracy)
            .remove("gps_last_error")
            .apply()

        // Each publish launches its own coroutine, so concurrent uploads have no guaranteed order.
        scope.launch {
            try {
                // active_ref is read at upload time; a missing value is sent as an empty string.
                api.location(
                    lat = location.latitude,
                    lng = location.longitude,
                    accuracy = location.accuracy,
                    heading = location.bearing,
                    speed = location.speed,
                    activeRef = getSharedPreferences("driver", MODE_PRIVATE).getString("active_ref", "") ?: ""
                )
                // Stored apart from gps_last_send_started_at, so the two can be compared.
                getSharedPreferences("driver", MODE_PRIVATE).edit()
                    .putLong("gps_last_server_success_at", System.currentTimeMillis())
                    .remove("gps_last_error")
                    .apply()
            } catch (error: Throwable) {
                // lastSentAt is not rolled back on failure, so the next periodic send still waits
                // out the throttle.
                getSharedPreferences("driver", MODE_PRIVATE).edit()
                    .putString("gps_last_error", error.message ?: "GPS upload failed.")
                    .apply()
            }
        }
    }

    override fun onDestroy() {
        // Unregisters only if registered; cancelling the scope also abandons uploads still in
        // flight.
        if (updatesStarted) fused.removeLocationUpdates(callback)
        updatesStarted = false
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_IMMEDIATE = "immediate"

        fun start(context: Context, immediate: Boolean = false) {
            // Returns silently without permission, so no foreground start is requested that
            // onStartCommand would refuse.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
            val intent = Intent(context, DriverLocationService::class.java)
                .putExtra(EXTRA_IMMEDIATE, immediate)
            ContextCompat.startForegroundService(context, intent)
        }

        fun refreshNow(context: Context) {
            start(context, immediate = true)
        }

        /**
         * Returns stopService's result: true if a running service was stopped.
         */
        fun stop(context: Context): Boolean = context.stopService(Intent(context, DriverLocationService::class.java))
    }
}
