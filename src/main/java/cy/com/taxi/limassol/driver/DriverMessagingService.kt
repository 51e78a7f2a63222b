/*
 * Handles Firebase Cloud Messaging events: each new token is saved in the "fcm" preferences, and
 * each incoming message becomes a notification, routed to DriverBookingNotification for booking
 * requests and to NotificationHelper otherwise.
 */
package cy.com.taxi.limassol.driver

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cy.com.taxi.limassol.shared.NotificationHelper

class DriverMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Title and body prefer the notification payload, then the data keys, then fixed defaults.
        val title = message.notification?.title ?: data["title"] ?: "Cabnet Driver"
        val body = message.notification?.body ?: data["body"] ?: "New Driver App update"
        if (DriverBookingNotification.isBookingRequest(data)) {
            DriverBookingNotification.show(this, data, title, body)
        } else {
            NotificationHelper.show(this, title, body, data["event"] ?: data["status"] ?: data["driver_progress_status"] ?: data["source"] ?: "")
        }
    }
}
