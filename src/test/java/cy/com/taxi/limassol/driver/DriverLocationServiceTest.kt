/*
 * Drives DriverLocationService on Robolectric against a dispatch server started for the test
 * instance and stopped afterwards. The test signs a driver in and online and stores an active
 * booking reference. It starts the service, feeds a GPS fix and waits for the server to record
 * position and reference. After signing out, it asks for an immediate upload and expects the
 * failure text in the driver preferences.
 */
package cy.com.taxi.limassol.driver

import android.Manifest
import android.content.Intent
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.startServer
import cy.com.taxi.limassol.stubs.FakeGps
import cy.com.taxi.limassol.waitUntil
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
class DriverLocationServiceTest {
    private val server = startServer()
    @After fun stop() = server.stop()

    /** With permission, a GPS fix is uploaded with the active ref; a failed upload leaves its error in preferences. */
    @Test fun uploadsFixes() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val nikos = server.driver("Nikos Driver", "nikos@example.com", "secret123")
        // The empty base URL relies on taxi.baseUrl, which startServer sets.
        val api = DriverApi(app, "")
        runBlocking { api.login("nikos@example.com", "secret123"); api.availability(true) }
        // commit writes synchronously, so the reference is in place before the service starts.
        val prefs = app.getSharedPreferences("driver", 0).apply { edit().putString("active_ref", "LTC10042").commit() }
        val service = Robolectric.buildService(DriverLocationService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        FakeGps.set(34.6745, 33.044)
        waitUntil { nikos.located }
        assertEquals(Triple(34.6745, 33.044, "LTC10042"), Triple(nikos.lat, nikos.lng, nikos.activeRef))
        // Logging out drops the session, so the next upload is refused with the sign-in error.
        runBlocking { api.logout() }
        service.withIntent(Intent().putExtra("immediate", true)).startCommand(0, 2)
        waitUntil { prefs.getString("gps_last_error", null) == "Please sign in." }
        service.destroy()
    }
}
