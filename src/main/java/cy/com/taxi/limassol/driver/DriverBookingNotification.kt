/*
 * Builds and posts the high-priority booking request notification from a string map, and the
 * result notification that follows an Accept or Decline tap. show() treats the request as
 * immediate or upcoming, writes inbox-style detail lines and attaches Accept/Decline
 * PendingIntents to BookingActionReceiver that carry the reference and the upcoming flag. The
 * receiver later calls cancel() and showResult() with that same reference. Request and result IDs
 * are both hashed from the reference, so posting the same reference again replaces the earlier
 * notification in that slot. show() creates the channel itself before posting.
 */
package cy.com.taxi.limassol.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cy.com.taxi.limassol.shared.NotificationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Booking request notification with Accept and Decline actions handled by [BookingActionReceiver].
 */
object DriverBookingNotification {
    /**
     * Once a channel exists on the device, its importance and sound stay as first created, so
     * changing those settings needs a new ID.
     */
    const val CHANNEL_REQUESTS = "taxi_booking_requests_v85"
    private const val GROUP_REQUESTS = "taxi_booking_requests"

    fun ensureChannel(context: Context) {
        // Channels only exist from O; older versions take priority and sound from the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_REQUESTS,
            "Incoming booking requests",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New Example Cabs booking requests with Accept and Decline actions"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
        }
        // Calling this again with the same ID does not create a duplicate, so show() can call it
        // every time.
        nm.createNotificationChannel(channel)
    }

    /**
     * The match is case-insensitive on either key: event "NEW_BOOKING" matches, and so does source
     * "driver_assignment" whatever the event is.
     */
    fun isBookingRequest(data: Map<String, String>): Boolean {
        val event = data["event"].orEmpty().lowercase(Locale.ENGLISH)
        val source = data["source"].orEmpty().lowercase(Locale.ENGLISH)
        return event in setOf("new_booking", "upcoming_booking_request") ||
            source in setOf("open_booking", "driver_available", "driver_assignment")
    }

    fun show(context: Context, data: Map<String, String>, fallbackTitle: String, fallbackBody: String) {
        val reference = data["reference"].orEmpty().trim()
        // Without a reference the action buttons would have nothing to act on, so a plain
        // notification is posted instead.
        if (reference.isBlank()) {
            NotificationHelper.show(context, fallbackTitle, fallbackBody, (data["event"] ?: data["source"]).orEmpty())
            return
        }

        ensureChannel(context)
        // On Android 13 and later without the permission, this returns silently and posts nothing,
        // not even the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val future = isFuture(data)
        val title = if (future) data["title"].orEmpty().ifBlank { "📅 Upcoming Booking Request" }
                    else data["title"].orEmpty().ifBlank { "🚕 New Ride Request" }
        // An explicit "when" wins; otherwise the date and time are joined, so "D" and "T" give "D
        // · T", one blank gives the other alone, and both blank give "".
        val whenText = data["when"].orEmpty().ifBlank {
            val d = data["pickup_date"].orEmpty()
            val t = data["pickup_time"].orEmpty()
            listOf(d, t).filter { it.isNotBlank() }.joinToString(" · ")
        }
        val pickup = data["pickup"].orEmpty().trim()
        val destination = data["destination"].orEmpty().trim()
        val fare = data["fare"].orEmpty().trim()
        val payment = data["payment"].orEmpty().trim()
        val duration = data["duration"].orEmpty().trim()

        val lines = mutableListOf<String>()
        if (whenText.isNotBlank()) lines += "🕒 $whenText"
        // This line appears if either end is present; a missing end is left empty around the
        // arrow.
        if (pickup.isNotBlank() || destination.isNotBlank()) lines += "📍 $pickup → $destination"
        val tags = mutableListOf<String>()
        // A duration of "0" is dropped; for example duration 15, payment cash and fare 20 give "15
        // min  •  cash  •  20".
        if (duration.isNotBlank() && duration != "0") tags += "$duration min"
        if (payment.isNotBlank()) tags += payment
        if (fare.isNotBlank()) tags += fare
        if (tags.isNotEmpty()) lines += tags.joinToString("  •  ")
        if (future) lines += "Accept Upcoming reserves this ride for later; it will be pinned in Ride History → Upcoming."

        // This can be null; then no content intent is set and tapping the body opens nothing.
        // CLEAR_TOP with SINGLE_TOP reuses a running activity.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("booking_reference", reference)
            putExtra("from_booking_notification", true)
        }
        val openPending = openApp?.let {
            // The request code is the notification ID, so each reference has its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when the same reference
            // is posted again.
            PendingIntent.getActivity(
                context,
                notificationId(reference),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val acceptPending = actionPendingIntent(context, BookingActionReceiver.ACTION_ACCEPT, reference, future)
        val declinePending = actionPendingIntent(context, BookingActionReceiver.ACTION_DECLINE, reference, future)

        val style = NotificationCompat.InboxStyle().setBigContentTitle(title)
        lines.forEach { style.addLine(it) }

        val builder = NotificationCompat.Builder(context, CHANNEL_REQUESTS)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(whenText.ifBlank { fallbackBody.ifBlank { "$pickup → $destination" } })
            .setSubText("Example Cabs Driver • respond now")
            .setStyle(style)
            .setColor(Color.rgb(255, 191, 47))
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOnlyAlertOnce(false)
            .setAutoCancel(false)
            .setGroup(GROUP_REQUESTS)
            .addAction(android.R.drawable.checkbox_on_background, if (future) "ACCEPT UPCOMING" else "ACCEPT", acceptPending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "DECLINE", declinePending)
        openPending?.let { builder.setContentIntent(it) }

        NotificationManagerCompat.from(context).notify(notificationId(reference), builder.build())
    }

    fun cancel(context: Context, reference: String) {
        if (reference.isBlank()) return
        NotificationManagerCompat.from(context).cancel(notificationId(reference))
    }

    /**
     * An error takes precedence over accepted and future for the title, the body and the tag
     * passed to NotificationHelper.
     */
    fun showResult(context: Context, reference: String, accepted: Boolean, future: Boolean, error: String? = null) {
        val title = when {
            !error.isNullOrBlank() -> "⚠️ Booking action failed"
            accepted && future -> "✅ Upcoming Booking Reserved"
            accepted -> "✅ Booking Accepted"
            else -> "Booking Declined"
        }
        val body = when {
            !error.isNullOrBlank() -> "$reference • ${error.trim()}"
            accepted && future -> "$reference is pinned in Ride History → Upcoming until the pickup day."
            accepted -> "$reference is assigned to you. Open the Driver App when you are ready to service it."
            else -> "$reference has been declined and removed from your request list."
        }
        NotificationHelper.show(
            context,
            title,
            body,
            if (!error.isNullOrBlank()) "booking_action_error" else if (accepted) "assigned" else "declined",
            resultNotificationId(reference)
        )
    }

    private fun actionPendingIntent(context: Context, action: String, reference: String, future: Boolean): PendingIntent {
        val intent = Intent(context, BookingActionReceiver::class.java).apply {
            this.action = action
            // The unique data URI keeps Intents for different reference/action pairs distinct
            // under Intent.filterEquals, so their PendingIntents are not merged even if the hashed
            // request codes collide.
            data = Uri.parse("taxi-driver://booking-action/${Uri.encode(reference)}/${Uri.encode(action)}")
            putExtra(BookingActionReceiver.EXTRA_REFERENCE, reference)
            putExtra(BookingActionReceiver.EXTRA_FUTURE, future)
        }
        return PendingIntent.getBroadcast(
            context,
            (reference + action).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun isFuture(data: Map<String, String>): Boolean {
        // The explicit markers take priority; otherwise only a strict yyyy-MM-dd pickup date later
        // than today in Europe/Nicosia counts as upcoming.
        if (data["event"].orEmpty().equals("upcoming_booking_request", true)) return true
        if (data["status"].orEmpty().equals("upcoming_booking", true)) return true
        val date = data["pickup_date"].orEmpty()
        if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return false
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        fmt.timeZone = TimeZone.getTimeZone("Europe/Nicosia")
        val today = fmt.format(Date())
        // A string comparison is correct here because both values are zero-padded and the same
        // width; a pickup date equal to today returns false.
        return date > today
    }

    /**
     * The mask clears the sign bit so the ID is never negative; the prefix keeps it apart from the
     * result ID of the same reference.
     */
    private fun notificationId(reference: String): Int = ("booking_request:$reference").hashCode() and 0x7fffffff
    private fun resultNotificationId(reference: String): Int = ("booking_result:$reference").hashCode() and 0x7fffffff
}
