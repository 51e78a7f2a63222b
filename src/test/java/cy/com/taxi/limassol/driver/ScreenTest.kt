/*
 * Base class for the driver app's Compose tests. Each instance starts its own server with a seeded
 * driver and rider. Before every test, setUp clears static Compose and view-model state left by
 * earlier tests in the JVM, then puts the driver online. Tests seed rides with ride(), call
 * launch() to sign in and start MainActivity, then poll with seen() and tap with click().
 */
package cy.com.taxi.limassol.driver

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.startServer
import cy.com.taxi.limassol.waitUntil
import cy.com.taxi.limassol.stubs.Account
import cy.com.taxi.limassol.stubs.Ride
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The stub server with a driver online, a rider, and MainActivity started signed in as the driver. */
abstract class ScreenTest {
    @get:Rule val ui = createEmptyComposeRule()
    val server = startServer()
    val driver: Account = server.driver("Andreas Driver", "andreas@example.com", "secret123")
    val rider: Account = server.rider("Maria Client", "maria@example.com", "secret123")
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // A Compose test earlier in this JVM can leave the static UI dispatcher flagged as busy.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Both private flags are reset by reflection, so the shared dispatcher no longer counts as
        // having a pass scheduled.
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
        // The shared AndroidViewModelFactory keeps the first test's Application; MainActivity's view model needs this one's.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The driver goes online before launch, so the server's ride lists and new-booking offers
        // include it; 34.68, 33.04 becomes its located position.
        server.online(driver, 34.68, 33.04)
    }

    /**
     * scenario stays uninitialized in tests that never call launch, and closing it then would
     * throw.
     */
    @After fun tearDown() { if (::scenario.isInitialized) scenario.close(); server.stop() }

    /**
     * Rides go straight into server.rides, so no offers or notices are sent. With mine set, the
     * ride is assigned to the driver as accepted, and day(1) gives a pickup the server treats as
     * upcoming.
     */
    fun ride(ref: String, date: String = day(0), mine: Boolean = false, fare: Double = 12.4) = Ride(ref, rider,
        JSONObject().put("pickup", "Molos $ref").put("destination", "Airport").put("pickup_date", date).put("pickup_time", "10:00"), fare, "app")
        .also { if (mine) { it.driver = driver; it.status = "accepted" }; server.rides[ref] = it }

    /**
     * This uses the server's Europe/Nicosia zone, so its date checks agree even near midnight.
     */
    fun day(plus: Long) = LocalDate.now(ZoneId.of("Europe/Nicosia")).plusDays(plus).toString()

    /** Signs the driver in with the app's own client, then starts MainActivity. */
    fun launch() {
        runBlocking { DriverApi(ApplicationProvider.getApplicationContext(), server.url).login(driver.email, driver.password) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitUntil { seen(driver.name) }
    }

    fun seen(text: String, substring: Boolean = true) = ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * The text must match one node exactly. Scrolling is tried first, and its failure, as for a
     * node outside a scroll container, is ignored.
     */
    fun click(text: String) { waitUntil { seen(text, false) }; ui.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }
}
