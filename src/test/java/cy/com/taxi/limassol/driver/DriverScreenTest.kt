/*
 * Drives MainActivity through Compose test nodes against the stub server from ScreenTest. It
 * clicks and types by visible text and waits until both the server's records and the screen agree.
 * Each test sets up rides or server settings before launch, then walks one area: ride requests and
 * their sound, trip status steps, in-app navigation, client ratings, chat, profile and earnings,
 * and the signed-out and signed-in account flows. pick answers the last activity started for a
 * result with a small PNG, as the photo picker would.
 */
package cy.com.taxi.limassol.driver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.stubs.FakePasskeys
import cy.com.taxi.limassol.pngFile
import cy.com.taxi.limassol.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The driver screen's controls, through MainActivity and the stub server. */
@RunWith(AndroidJUnit4::class)
// Height only: a window wider than 320dp makes a text field in a dialog never idle (robolectric#8460).
@Config(qualifiers = "h800dp")
class DriverScreenTest : ScreenTest() {
    /**
     * performTextInput adds to the field's text. The name field below uses performTextReplacement
     * to overwrite it.
     */
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)

    @Test fun rideRequestsAcceptUpcomingAndDecline() {
        // R2 gets a later date through day(3), so its row offers Accept Upcoming while R1 and R3
        // offer Accept and Decline.
        val now = ride("R1"); val later = ride("R2", day(3)); val no = ride("R3")
        val bells = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, bell -> bells += bell }
        // Registering the default notification sound lets the shadow player prepare it. MediaInfo
        // gives a 900 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), Settings.System.DEFAULT_NOTIFICATION_URI), ShadowMediaPlayer.MediaInfo(900, 0))
        launch()
        // Exactly one player is created for the pending requests, and it is already playing at
        // launch.
        assertEquals(ShadowMediaPlayer.State.STARTED, bells.single().state)
        click("Accept Upcoming"); waitUntil { later.status == "upcoming" && !seen("Molos R2") }
        // Once R2 has left, the rows are R1 and R3, so index 1 picks R3's Decline.
        ui.onAllNodesWithText("Decline")[1].performClick(); waitUntil { driver.id in no.declined && !seen("Molos R3") }
        click("Accept"); waitUntil { now.driver === driver && seen("Booking accepted.") }
        // The bell must reach END once no request row is left.
        waitUntil { !seen("Decline") && bells.single().state == ShadowMediaPlayer.State.END }
    }

    @Test fun tripStartProgressFinishAndRelease() {
        // With client ratings on, Finish brings up a rating prompt, which Not now dismisses.
        server.settings.put("driver_client_ratings_enabled", true)
        val r = ride("R1", mine = true); val up = ride("R2", day(3), mine = true)
        launch(); click("Rides")
        // Releasing R2 first leaves R1 as the only ride, so the next Open targets it.
        click("Molos R2 → Airport"); click("Release"); waitUntil { up.driver == null && seen("Assignment released.") }
        waitUntil { !seen("Molos R2") }; click("Open")
        // Start Booking also opens navigation, which is closed before the status steps.
        click("Start Booking"); waitUntil { r.started }; click("Close navigation")
        click("Mark arrived"); waitUntil { r.status == "arrived" }
        click("Mark on trip"); waitUntil { r.status == "on_trip" }
        click("Finish"); waitUntil { r.status == "completed" }
        click("Not now"); waitUntil { !seen("Submit rating") }
    }

    @Test fun inAppNavigationOpensAndCloses() {
        ride("R1", mine = true).apply { started = true; status = "on_the_way" }
        launch(); click("Rides"); click("Open")
        click("Open navigation"); waitUntil { seen("Waiting for location") }
        click("Close navigation"); click("Open navigation"); waitUntil { seen("Close navigation") }
        // System back must close navigation just as the Close navigation button does.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil { seen("Open navigation") && !seen("Close navigation") }
    }

    @Test fun rateClientFromRideAndList() {
        server.settings.put("driver_client_ratings_enabled", true)
        val r = ride("R1", mine = true).apply { final = true; status = "completed" }
        // Not now dismisses the prompt on the ride page, and the list still offers Rate client
        // afterwards.
        launch(); click("Rides"); click("Open"); click("Rate"); click("Not now")
        click("Back to rides"); click("Rate client"); click("4★"); click("Submit rating")
        waitUntil { r.clientStars == 4 && seen("Client rating saved.") && !seen("Submit rating") }
    }

    @Test fun ridesListAndTripChat() {
        val r = ride("R1", mine = true)
        r.chat.put(JSONObject().put("sender_type", "client").put("message", "I am at the gate").put("created_at", "10:01"))
        launch(); click("Rides"); click("Open"); waitUntil { seen("I am at the gate") }
        type("Message", "On my way"); click("Send")
        waitUntil { r.chat.length() == 2 && seen("On my way") }
    }

    @Test fun profilePhotoRemoved() {
        driver.image = "profile-image.php?id=${driver.id}"
        launch(); click("Profile"); click("Remove photo")
        waitUntil { driver.image.isEmpty() && seen("Profile picture removed.") && !seen("Remove photo") }
    }

    @Test fun earningsNetOrGrossAndWithdrawal() {
        // Earnings show net amounts. R1 reads 17 from its record (20 − 3 commission), R2 without
        // commission shows all of its 8 as net, and cancelled R3 is left out.
        ride("R1", mine = true, fare = 20.0).apply { final = true; status = "completed"; commission = 3.0; net = 17.0 }
        ride("R2", mine = true, fare = 8.0).apply { final = true; status = "completed" }
        ride("R3", mine = true, fare = 9.0).apply { final = true; status = "cancelled" }
        launch(); click("Earnings"); waitUntil { seen("Net €17.00") && seen("Commission €3.00") && seen("Net €8.00") }
        assertFalse(seen("€9.00"))
        type("Amount", "10"); click("Withdraw")
        waitUntil { driver.withdrawals.size == 1 && seen("Withdrawal request sent") && seen("Withdrawal €10.00 · pending") }
        // Without driver_client_ratings_enabled, completed rides in the list show no Rate client
        // button.
        click("Rides"); waitUntil { seen("Molos R2") }; assertFalse(seen("Rate client"))
    }

    /** The system picker answers with a small PNG. */
    private fun pick() = scenario.onActivity { a -> shadowOf(a).run {
        // receiveResult answers the intent the activity actually started, so pick must follow the
        // click that opens the picker.
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile())))
    } }

    /** Signed out: a reset code, a registration awaiting approval, then a passkey sign-in. */
    @Test fun signedOutResetRegisterAndPasskeySignIn() {
        // With auto-approve off, the new registration stays pending, which produces the
        // awaiting-approval text.
        server.driverAutoApprove = false
        runBlocking { DriverApi(ApplicationProvider.getApplicationContext(), server.url).run {
            // A passkey is registered and the session dropped before launch, so the screen starts
            // signed out and can still sign in with that passkey.
            login(driver.email, driver.password); val o = passkeyRegisterOptions(""); passkeyRegisterFinish(o.requestId, FakePasskeys.create(o.requestJson), "Phone"); logout()
        } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        type("Email or phone", driver.email); click("Forgot password"); waitUntil { seen("We sent a reset code") }
        click("Register as a driver")
        listOf("Name" to "Eleni", "Email" to "eleni@example.com", "Phone" to "99123456", "Password" to "secret123", "Vehicle" to "Skoda", "Plate" to "KXC 303").forEach { (label, text) -> type(label, text) }
        click("Register"); waitUntil { seen("Your account awaits approval") && seen("Driver sign in") }
        // A successful passkey sign-in is shown by the driver's name appearing.
        click("Sign in with a passkey"); waitUntil { seen(driver.name) }
    }

    /** Signed in: each control reaches the stub. */
    @Test fun signedInProfilePasskeysExpensesHelpAndSignOut() {
        launch(); click("Profile")
        ui.onNodeWithText("Name").performTextReplacement("Andreas P."); click("Save profile"); waitUntil { driver.name == "Andreas P." }
        // The PNG from the picker must reach the server as JPEG data.
        click("Choose photo"); pick(); waitUntil { driver.imageData.startsWith("data:image/jpeg") }
        // Index 1 is the second toggle on the profile page. Its click must turn the driver's
        // notify flag off.
        ui.onAllNodes(isToggleable())[1].performClick(); waitUntil { !driver.notify }
        type("Current password", "secret123"); type("New password", "secret456"); type("Confirm password", "secret456")
        click("Change password"); waitUntil { driver.password == "secret456" && seen("Password changed") }
        click("Create passkey"); waitUntil { seen("This device") }; click("Remove"); waitUntil { !seen("This device") }
        click("Earnings"); type("Expense amount", "12.5"); type("Reason", "Fuel"); click("Add expense")
        waitUntil { driver.expenses.size == 1 }; click("Delete"); waitUntil { driver.expenses.isEmpty() }
        // Attach opens the picker, which pick answers before Send.
        click("Help"); type("Message", "Card declined"); click("Attach"); pick(); click("Send")
        waitUntil { driver.support.length() == 1 && seen("Card declined") }
        click("Profile"); click("Sign out"); waitUntil { seen("Driver sign in") }
    }
}
