/*
 * Exercises DriverViewModel directly against the dispatch server. Each model call returns a Job,
 * and done() waits on it while idling the main looper. vm() builds a model and waits for its first
 * load, and signedIn() also logs in Nikos and waits for the driver. book() signs a rider in and
 * creates a booking, dated when a date is given. The tests cover sign-in, registration, passkeys,
 * passwords, online state, sync rules, releases, profile, expenses, vehicles, support and
 * notification actions.
 */
package cy.com.taxi.limassol.driver

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.DriverRegistrationResult
import cy.com.taxi.limassol.shared.PasswordResetRequest
import cy.com.taxi.limassol.pngFile
import cy.com.taxi.limassol.startServer
import cy.com.taxi.limassol.stubs.FakeFcm
import cy.com.taxi.limassol.waitUntil
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverViewModelTest {
    /**
     * Field order matters. The server starts first so taxi.baseUrl is set before any client is
     * built, and Nikos exists before each test runs.
     */
    private val server = startServer()
    private val app = RuntimeEnvironment.getApplication()
    private val nikos = server.driver("Nikos Driver", "nikos@example.com", "secret123")
    private val prefs = app.getSharedPreferences("driver", 0)
    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    @After fun stop() = server.stop()

    /**
     * isCompleted is also true for a failed or cancelled job, so failures show up through the
     * model's error, not here.
     */
    private fun Job.done() = waitUntil { isCompleted }
    private fun vm() = DriverViewModel(app).also { vm -> waitUntil { !vm.loading } }
    /**
     * Waits for the login job and then for the loaded driver.
     */
    private fun signedIn() = vm().also { it.login("nikos@example.com", "secret123").done(); waitUntil { it.driver != null } }
    /**
     * An empty pickup_date books for now. A date makes the booking upcoming, as the release test
     * uses.
     */
    private fun book(date: String = "") = runBlocking {
        server.rider("Maria", "maria@example.com", "secret123")
        ClientApi(app, "https://dispatch.example/").run {
            login("maria@example.com", "secret123")
            createBooking(mapOf("pickup" to "Marina", "destination" to "Airport", "pickup_date" to date, "pickup_lat" to "34.67", "pickup_lng" to "33.04", "destination_lat" to "34.88", "destination_lng" to "33.62"))
        }
    }
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    /** A wrong password shows the server's error; a right one syncs and registers the push token. */
    @Test fun signIn() {
        // These settings give the model Firebase keys. FakeFcm supplies token-1, which must be the
        // only token the server holds after sign-in.
        server.settings.put("firebase_driver_app_id", "1:42:android:driver").put("firebase_api_key", "key").put("firebase_project_id", "taxi").put("firebase_sender_id", "42")
        FakeFcm.token = "token-1"
        val vm = vm()
        // The failed login leaves the server's own text in vm.error.
        vm.login("nikos@example.com", "wrong-password").done()
        assertEquals("Incorrect email or password.", vm.error)
        vm.login("nikos@example.com", "secret123").done()
        assertEquals("Nikos Driver", vm.driver?.name)
        assertEquals(setOf("token-1"), nikos.tokens)
    }

    /** The result reaches message and callback, and an active account is synced. */
    @Test fun register() {
        val vm = vm(); var result: DriverRegistrationResult? = null
        // No approval step is set up here, and the model ends with Eleni loaded as the driver.
        vm.register("Eleni", "eleni@example.com", "99123456", "secret123", "Skoda Octavia", "KXC 303") { result = it }.done()
        assertEquals(result?.message, vm.message)
        assertEquals("eleni@example.com", vm.driver?.email)
    }

    /** A passkey is created, signs in after logout, and is removed. */
    @Test fun passkeys() {
        val vm = signedIn(); val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        vm.createPasskey(activity).done()
        assertEquals(listOf("This device"), vm.passkeys.map { it.label })
        // Logout drops the session, so passkeyLogin has to sign in again on its own.
        vm.logout().done(); vm.passkeyLogin(activity).done()
        assertEquals("Nikos Driver", vm.driver?.name)
        vm.removePasskey(vm.passkeys[0].id).done()
        assertTrue(vm.passkeys.isEmpty())
    }

    /** A password change calls back only on success; a reset start hands on the request. */
    @Test fun passwords() {
        val vm = signedIn(); var done = 0; var reset: PasswordResetRequest? = null
        // A wrong current password is refused by the server, and the callback does not run.
        vm.changePassword("nope-nope", "newsecret1", "newsecret1") { done++ }.done()
        assertEquals(0 to "Current password is incorrect.", done to vm.error)
        vm.changePassword("secret123", "newsecret1", "newsecret1") { done++ }.done()
        // The pair checks the count and the stored password together, expecting one call and
        // newsecret1.
        assertEquals(1 to "newsecret1", done to nikos.password)
        vm.requestPasswordReset("nikos@example.com") { reset = it }.done()
        assertEquals("We sent a reset code to nikos@example.com.", reset?.message)
    }

    /** Online starts the location service, offline and sign-out stop it; sign-out clears local state, also when the server refuses it. */
    @Test fun onlineOfflineAndSignOut() {
        // Location permission lets going online start the location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = signedIn()
        vm.setOnline(true).done(); waitUntil { vm.driver?.online == true }
        assertEquals(DriverLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        vm.setOnline(false).done(); waitUntil { vm.driver?.online == false }
        assertTrue(!nikos.online)
        // taxi_session is where SessionHttpClient keeps its cookie, so the next request carries a
        // session the server does not know. Logout must still clear the cookie and the driver.
        val session = app.getSharedPreferences("taxi_session", 0).apply { edit().putString("ltc_driver_app_session", "expired").commit() }
        vm.logout().done()
        assertEquals(null to false, vm.driver to session.contains("ltc_driver_app_session"))
        assertEquals(DriverLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        vm.refresh().done()
        // After logout, a refresh must not report the driver as online.
        assertTrue(!vm.syncOnline)
    }

    /** An unread notice is raised once, also across a restart; appearance overrides fall back to "system" when forbidden. */
    @Test fun syncRules() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.settings.put("allow_user_dark_mode", true)
        val vm = signedIn(); vm.setOnline(true).done()
        // The new booking raises one unread notice.
        book(); vm.refresh().done(); waitUntil { notifications.isNotEmpty() }
        assertEquals("🚕 New ride request", title(notifications[0]))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A fresh model over the same preferences acts as a restart, and the notice must not be
        // raised again.
        vm().refresh().done()
        assertTrue(notifications.isEmpty())
        // An unknown value falls back to system, while dark is kept as long as the server allows
        // it.
        vm.updateDarkModeOverride("sepia"); assertEquals("system", vm.darkModeOverride)
        vm.updateDarkModeOverride("dark"); assertEquals("dark", vm.darkModeOverride)
        server.settings.put("allow_user_dark_mode", false)
        // Turning the setting off resets both the model and the stored preference to system.
        vm.refresh().done(); waitUntil { vm.darkModeOverride == "system" }
        assertEquals("system", app.getSharedPreferences("driver_appearance", 0).getString("dark_mode_override", null))
    }

    /** Releasing an upcoming assignment clears only the saved references to that booking. */
    @Test fun releaseClearsOnlyItsReferences() {
        val vm = signedIn(); vm.setOnline(true).done()
        val ref = book(LocalDate.now().plusDays(2).toString()); vm.refresh().done(); waitUntil { vm.bookings.isNotEmpty() }
        vm.acceptUpcoming(vm.bookings[0]).done()
        // navigation_ref points at another booking and must survive the release.
        prefs.edit().putString("active_ref", ref).putString("navigation_ref", "LTC-OTHER").commit()
        vm.unassignUpcoming(vm.bookings[0], "Car trouble").done()
        assertEquals(null to "LTC-OTHER", prefs.getString("active_ref", null) to prefs.getString("navigation_ref", null))
        assertNull(server.rides[ref]?.driver)
    }

    /** Profile fields, a photo re-encoded as JPEG, and the notifications preference. */
    @Test fun profileAndNotifications() {
        val vm = signedIn()
        vm.updateProfile("Nikos P.", "nikos@example.com", "99000000").done()
        assertEquals("Nikos P." to "99000000", nikos.name to nikos.phone)
        // An invalid email is refused, so the name stays as set by the previous update.
        vm.updateProfile("Refused", "not-an-email", "1").done(); assertEquals("Nikos P.", nikos.name)
        vm.saveProfilePhoto(Uri.fromFile(pngFile())).done()
        assertTrue(nikos.imageData.startsWith("data:image/jpeg;base64,"))
        vm.setNotifications(false).done()
        assertTrue(!nikos.notify)
    }

    /** Expenses come back from the server; an empty reason shows its error; a vehicle and class are selected. */
    @Test fun expensesAndVehicle() {
        val vm = signedIn()
        // An empty reason fails with the server's text.
        vm.addExpense(12.5, "", "").done()
        assertEquals("Reason is required.", vm.error)
        vm.addExpense(12.5, "Fuel", "Full tank").done()
        vm.deleteExpense(vm.expenses.single().id).done()
        assertTrue(vm.expenses.isEmpty() && nikos.expenses.isEmpty())
        // value is the id the server gave the new vehicle.
        val van = server.vehicle(nikos, "Mercedes Vito", "KXB 202", "business", "minivan7").getString("value")
        vm.selectVehicle(van, "business", "minivan7").done()
        assertEquals(van to "business", vm.driver?.vehicleId to vm.driver?.vehicleClass)
    }

    /** The thread loads only with chat enabled; an attachment travels, one over the limit is refused. */
    @Test fun support() {
        // With chat disabled, loadSupport leaves the thread empty even though a message exists.
        server.settings.put("help_center_chat_enabled", false)
        val vm = signedIn()
        nikos.support.put(JSONObject().put("sender_type", "support").put("message", "Hello"))
        vm.loadSupport().done()
        assertTrue(vm.support.messages.isEmpty())
        // The refresh picks up the changed setting before the next load.
        server.settings.put("help_center_chat_enabled", true); vm.refresh().done(); waitUntil { vm.settings.helpCenterChatEnabled }
        vm.loadSupport().done()
        assertEquals(listOf("Hello"), vm.support.messages.map { it.message })
        vm.sendSupport("Receipt", Uri.fromFile(File.createTempFile("receipt", ".jpg").apply { writeBytes(ByteArray(1000)) })).done()
        // take(7) compares only the prefix, because createTempFile adds a random part to the name.
        assertEquals("receipt", nikos.support.getJSONObject(1).getString("attachment_name").take(7))
        // A file of 5,800,001 bytes is refused with this message, while the 1000-byte file above
        // passes.
        vm.sendSupport("Video", Uri.fromFile(File.createTempFile("big", ".jpg").apply { writeBytes(ByteArray(5_800_001)) })).done()
        assertEquals("Attachment must be smaller than 6 MB.", vm.error)
    }

    /** Accept and Decline from the notification reach the server and post their result; a failure shows the server's text. */
    @Test fun notificationActions() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn().setOnline(true).done()
        // Sends an explicit broadcast to BookingActionReceiver carrying the action and the booking
        // reference.
        fun act(action: String, ref: String) = app.sendBroadcast(Intent(app, BookingActionReceiver::class.java).setAction(action).putExtra(BookingActionReceiver.EXTRA_REFERENCE, ref))
        val first = book(); val second = book()
        // Accepting also stores the booking as the active reference.
        act(BookingActionReceiver.ACTION_ACCEPT, first); waitUntil { notifications.any { title(it) == "✅ Booking Accepted" } }
        assertEquals(first, prefs.getString("active_ref", null))
        act(BookingActionReceiver.ACTION_DECLINE, second); waitUntil { nikos.id in server.rides.getValue(second).declined }
        // Accepting the same booking again fails, and the server's text is posted after the
        // reference.
        act(BookingActionReceiver.ACTION_ACCEPT, first)
        waitUntil { notifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "$first • This booking is no longer available." } }
    }
}
