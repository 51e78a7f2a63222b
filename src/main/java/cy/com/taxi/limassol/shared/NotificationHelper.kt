/*
 * Posts simple app notifications on one shared channel. show first makes sure the channel exists,
 * returns without posting when Android 13 or later lacks the notification permission, and
 * otherwise builds a notification that opens the app's launch activity and posts it under the
 * given or clock-derived id. ensureChannel can be called repeatedly and does nothing before
 * Android 8, where channels do not exist.
 */
package cy.com.taxi.limassol.shared

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf

/** Plain app notifications on the "taxi_updates" channel. */
object NotificationHelper {
    const val CHANNEL_UPDATES = "taxi_updates"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_UPDATES, "Trip updates", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Without the notification permission on Android 13 and later nothing is shown. */
    fun show(context: Context, title: String, body: String, source: String, id: Int = (System.currentTimeMillis() and 0x7fffffff).toInt()) {
        // Runs before the permission check, so the channel exists even when nothing is posted.
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // The request code is the notification id, so each notification gets its own
        // PendingIntent. Without a launch intent, open is null and tapping does nothing.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // The caller's source tag goes into the extras under "source", so a posted notification
        // can be traced to its sender.
        val builder = NotificationCompat.Builder(context, CHANNEL_UPDATES)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .addExtras(bundleOf("source" to source))
        open?.let { builder.setContentIntent(it) }
        // The default id keeps the clock's low 31 bits, so it is never negative. Two calls in the
        // same millisecond share an id, and the second replaces the first.
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }
}
