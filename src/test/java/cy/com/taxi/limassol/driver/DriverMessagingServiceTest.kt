/*
 * Replays the server's recorded pushes through DriverMessagingService and checks what gets posted.
 * First a driver goes online and registers a device token. A rider then books from the marina to
 * the airport with a route quote, the driver accepts, and the rider sends a chat line. Each
 * recorded push is delivered as a RemoteMessage. The ride request must appear once on the requests
 * channel with ACCEPT and DECLINE actions. The chat must appear once on the updates channel with
 * its title and source extra. A new token must land in the fcm preferences.
 */
package cy.com.taxi.limassol.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.shared.NotificationHelper
import cy.com.taxi.limassol.startServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverMessagingServiceTest {
    private val server = startServer()
    @After fun stop() = server.stop()

    /** The server's pushes played as FCM delivers them: a ride request with Accept and Decline, a chat message plainly; a new token is kept. */
    @Test fun showsPushes() {
        val app = RuntimeEnvironment.getApplication()
        // Without this grant, NotificationHelper.show returns early on Android 13 and later, and
        // no chat notification would be found.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.driver("Nikos Driver", "nikos@example.com", "secret123"); server.rider("Eleni Rider", "eleni@example.com", "secret123")
        val driver = DriverApi(app, ""); val rider = ClientApi(app, "")
        runBlocking {
            driver.login("nikos@example.com", "secret123"); driver.availability(true); driver.registerDeviceToken("driver-phone")
            rider.login("eleni@example.com", "secret123")
            val a = rider.placeDetails("limassol-marina"); val b = rider.placeDetails("larnaca-airport")
            val ref = rider.createBooking(mapOf("pickup" to a.label, "destination" to b.label, "quote_token" to rider.route("any:sedan4", a, b, "economy").quoteToken))
            driver.accept(ref); rider.sendChat(ref, "I am at the gate")
        }
        val service = Robolectric.buildService(DriverMessagingService::class.java).create().get()
        // Pushes are replayed in recorded order, each built for the token it was sent to with its
        // data map.
        server.pushes.forEach { (token, data) -> service.onMessageReceived(RemoteMessage.Builder(token).setData(data).build()) }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // single fails if the channel holds no notification or more than one, so duplicate pushes
        // would also fail here.
        assertEquals(listOf("ACCEPT", "DECLINE"), shown.single { it.channelId == DriverBookingNotification.CHANNEL_REQUESTS }.actions.map { it.title.toString() })
        val chat = shown.single { it.channelId == NotificationHelper.CHANNEL_UPDATES }
        assertEquals("New message from Eleni Rider" to "chat", chat.extras.getString(Notification.EXTRA_TITLE) to chat.extras.getString("source"))
        service.onNewToken("fresh-token")
        assertEquals("fresh-token", app.getSharedPreferences("fcm", 0).getString("token", null))
    }
}
