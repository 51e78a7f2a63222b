/*
 * Robolectric tests that drive the rider app's ClientApi against an in-process HTTP server, using
 * DriverApi wherever a driver must act. JUnit builds a new instance per test, so every test gets a
 * fresh server, and stop() ends it. Tests read server state directly (e-mailed codes, pushes,
 * rides, accounts, settings) to get what a user would receive out of band and to check side
 * effects. signIn, book and driverTakes build on one another: a signed-in rider, then a booking
 * priced from a quote, then an online driver who has accepted it.
 */
package cy.com.taxi.limassol.shared

import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import cy.com.taxi.limassol.errorOf
import cy.com.taxi.limassol.startServer
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rider app's calls through ClientApi against the dispatch-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClientApiTest {
    private val server = startServer()
    private val app = RuntimeEnvironment.getApplication()
    private val api = ClientApi(app, "")
    private val driver = DriverApi(app, "")
    @After fun stop() = server.stop()

    /**
     * Riders seeded on the server start active, so login succeeds without a verification code.
     */
    private suspend fun signIn() { server.rider("Eleni Rider", "eleni@example.com", "secret123"); api.login("eleni@example.com", "secret123") }
    private suspend fun book(): String {
        val a = api.placeDetails("limassol-marina"); val b = api.placeDetails("molos-promenade")
        // Only the quote token is sent along with the two labels, so the server charges the fare
        // stored for that quote and returns the booking reference.
        return api.createBooking(mapOf("pickup" to a.label, "destination" to b.label, "quote_token" to api.route("any:sedan4", a, b, "economy").quoteToken))
    }
    private suspend fun driverTakes(ref: String) {
        // availability(true) must come before accept, since the server rejects accepts from
        // offline drivers.
        server.driver("Nikos Driver", "nikos@example.com", "secret123"); driver.login("nikos@example.com", "secret123"); driver.availability(true); driver.accept(ref)
    }

    @Test fun account() = runBlocking {
        assertTrue(api.config().helpCenterChatEnabled)
        val reg = api.register("Eleni Rider", "eleni@example.com", "+35799000001", "secret123")
        assertEquals("Incorrect verification code.", errorOf { api.verifyRegistration(reg.clientId, "x") })
        api.resendVerification(reg.clientId)
        // server.codes keeps only the last code per address, so this is the code from the resend,
        // not the first one.
        assertEquals("Eleni Rider", api.verifyRegistration(reg.clientId, server.codes.getValue("eleni@example.com")).name)
        api.updateProfile("Eleni K", "eleni@example.com", "+35799000002")
        val image = api.saveProfileImage("data:image/jpeg;base64,/9j/")
        assertEquals(image, api.sync().user.profileImage)
        api.deleteProfileImage(); assertEquals("", api.sync().user.profileImage)
        assertEquals("Current password is incorrect.", errorOf { api.changePassword("wrong", "newsecret1", "newsecret1") })
        api.changePassword("secret123", "newsecret1", "newsecret1")
        val reset = api.forgotPasswordStart("eleni@example.com")
        api.forgotPasswordFinish(reset.requestId, server.codes.getValue("eleni@example.com"), "another123")
        // The reset replaced the password set two steps earlier, so that password now fails.
        assertEquals("Incorrect email or password.", errorOf { api.login("eleni@example.com", "newsecret1") })
        assertEquals("Eleni K", api.login("eleni@example.com", "another123").user.name)
        val session = app.getSharedPreferences("taxi_session", 0)
        assertTrue(session.contains("ltc_client_app_session"))
        // With the server stopped, logout fails, yet the stored session must still be cleared.
        server.stop()
        assertNotNull(errorOf { api.logout() })
        assertFalse(session.contains("ltc_client_app_session"))
    }

    @Test fun passkeys() = runBlocking {
        signIn()
        // TaxiPasskeys runs on a Robolectric activity. The server checks only that the response's
        // client data carries its challenge, and it matches keys by credential id.
        val device = TaxiPasskeys(Robolectric.buildActivity(Activity::class.java).create().get())
        val options = api.passkeyRegisterOptions("AB:CD")
        api.passkeyRegisterFinish(options.requestId, device.create(options.requestJson), "Pixel")
        val key = api.passkeys().single(); assertEquals("Pixel", key.label)
        api.logout()
        val login = api.passkeyLoginOptions()
        assertEquals("eleni@example.com", api.passkeyLoginFinish(login.requestId, device.signIn(login.requestJson)).email)
        api.removePasskey(key.id); assertTrue(api.passkeys().isEmpty())
        // A fresh options request is needed, because a finished login removes its request id.
        val again = api.passkeyLoginOptions()
        assertEquals("This passkey is not registered.", errorOf { api.passkeyLoginFinish(again.requestId, device.signIn(again.requestJson)) })
    }

    @Test fun syncAndNotices() = runBlocking {
        signIn(); api.registerDeviceToken("rider-phone")
        val ref = book(); driverTakes(ref)
        val sync = api.sync()
        assertEquals("accepted" to "Nikos Driver", sync.bookings.single().let { it.status to it.driverName })
        // The device token registered above receives exactly one push, for the acceptance.
        assertEquals(listOf("rider-phone" to "Driver assigned"), server.pushes.map { it.first to it.second["title"] })
        api.markNotification(sync.notices.single().id); assertTrue(api.sync().notices.single().read)
        api.setNotifications(false); driver.startBooking(ref)
        // With notifications off, starting the trip still adds a notice (two in all) but sends no
        // push (still one).
        assertEquals(2 to 1, api.sync().notices.size to server.pushes.size)
    }

    @Test fun accountHub() = runBlocking {
        signIn()
        api.saveAddress(SavedAddress("", "Home", "Molos Promenade", "molos-promenade", 34.6767, 33.0478, false))
        val work = api.saveAddress(SavedAddress("", "Work", "My Mall Limassol", "my-mall", 34.657, 33.011, true)).addresses.last()
        // Home became the default while it was the only address; Work, saved as default, then took
        // that over.
        assertEquals(listOf(false, true), api.accountHub().addresses.map { it.isDefault })
        val visa = api.saveCard(PaymentCard("", "", "Visa", "4242", 12, 2099, false)).cards.single(); assertTrue(visa.isDefault)
        val master = api.saveCard(PaymentCard("", "Work", "Mastercard", "5555", 1, 2098, false)).cards.last()
        assertEquals(master.id, api.setDefaultCard(master.id).cards.single { it.isDefault }.id)
        // Deleting the default card moves the default back to the first remaining card, the Visa.
        assertEquals(visa.id, api.deleteCard(master.id).cards.single { it.isDefault }.id)
        // An expiry of 1/2020 falls before the current month.
        assertEquals("Check the card's expiry date.", errorOf { api.saveCard(PaymentCard("", "", "Visa", "1111", 1, 2020, false)) })
        api.requestWalletTopup(20.0)
        val photo = "data:image/jpeg;base64,/9j/"; api.submitIdentity("Eleni Rider", "passport", photo, photo, photo)
        val hub = api.deleteAddress(work.id)
        // The 20.0 balance shows the top-up was credited at once, and the identity status is
        // pending after submission.
        assertEquals(Triple(listOf("Home"), 20.0, "pending"), Triple(hub.addresses.map { it.label }, hub.walletBalance, hub.identityStatus))
    }

    @Test fun mapAndPlaces() = runBlocking {
        signIn(); server.online(server.driver("Nikos Driver", "nikos@example.com", "secret123"), 34.6745, 33.044)
        assertEquals(LatLng(34.6745, 33.044), api.liveDrivers().single().point)
        // Matching is done in lower case on label plus area, so "MARINA" finds the single marina.
        val marina = api.autocomplete("MARINA", "s1").single()
        assertEquals("Limassol Marina" to "Limassol", marina.mainText to marina.secondaryText)
        assertEquals(marina.placeId, api.reverse(34.6709, 33.0415).id)
        assertEquals(marina.point, api.placeDetails(marina.placeId).point)
        assertEquals("Place not found.", errorOf { api.placeDetails("atlantis") })
        api.reportClientLocation(34.6709, 33.0415)
        assertEquals(34.6709, server.account("eleni@example.com").lat, 0.0)
    }

    @Test fun quotes() = runBlocking {
        signIn()
        val economy = api.bookingConfig().classOptions.first { it.id == "economy" }
        val a = api.placeDetails("limassol-marina"); val b = api.placeDetails("larnaca-airport")
        // Prices arrive as text with a leading euro sign, which euros strips.
        val post = api.route("any:sedan4", a, b, "economy"); val euros = { q: RouteQuote -> q.price.drop(1).toDouble() }
        // With the server's economy values (8 minimum, 3.5 base, 1.2 per km), a 50 km trip would
        // cost 3.5 + 60 = 63.5. The 0.006 delta absorbs rounding of distance and fare to two
        // places.
        assertEquals(max(economy.minimumFare, economy.baseFare + economy.perKm * post.distanceKm), euros(post), 0.006)
        assertEquals(post.price, api.routeByCoordinates("any:sedan4", a, b, "economy").price)
        assertEquals(listOf(a.point, b.point), listOf(post.route.first(), post.route.last()))
        // A minivan quote is scaled by the server's minivan factor, so it costs more than the
        // sedan quote.
        assertTrue(euros(api.routeDiscovery(a, b, "economy", "Large Minivan")) > euros(post))
        server.online(server.driver("Nikos Driver", "nikos@example.com", "secret123"), 34.6745, 33.044)
        val near = api.availableVehicles("economy", "", a).single()
        // 0.47 km at the server's 30 km/h average gives ceil(0.94) = 1 minute.
        assertEquals(Triple("Toyota Corolla", 0.47, 1), Triple(near.name, near.distanceToPickupKm, near.etaMinutes))
    }

    @Test fun bookings() = runBlocking {
        signIn(); val ref = book()
        assertEquals("app", server.rides.getValue(ref).via)
        // A create rejected for a missing pickup adds no ride, as the size check shows.
        assertEquals("Pickup is required.", errorOf { api.createBooking(mapOf("destination" to "Molos Promenade")) })
        assertEquals(1, server.rides.size)
        // The server now answers booking-create as an unknown action, and the client falls back to
        // the booking form, recorded as via "form".
        server.legacyBookingOnly = true
        val legacy = book(); assertEquals("form", server.rides.getValue(legacy).via)
        api.cancelBooking(legacy); assertEquals("cancelled", api.sync().bookings.single { it.reference == legacy }.status)
        driverTakes(ref); driver.startBooking(ref); driver.finish(ref, "completed")
        api.submitRating(ref, 5, 4, "Smooth ride")
        // The driver's only rating is 5, so its average is exactly 5.0.
        assertEquals(5.0, api.availableVehicles("economy", "", api.placeDetails("my-mall")).single().ratingAverage, 0.0)
        assertEquals("You have already rated this trip.", errorOf { api.submitRating(ref, 4, 4, "") })
    }

    @Test fun supportAndChat() = runBlocking {
        signIn(); val ref = book(); driverTakes(ref)
        assertEquals(listOf("Lost umbrella"), api.supportSend("Lost umbrella").messages.map { it.message })
        // The driver report joins the rider's support thread as its second message.
        api.reportDriver(ref, "complaint", "Drove too fast"); assertEquals(2, api.supportSync().messages.size)
        api.sendChat(ref, "I am at the gate")
        // The rider's chat line reaches the driver's sync, tagged as sent by the client.
        assertEquals("client" to "I am at the gate", driver.sync().bookings.single().chat.single().let { it.senderType to it.message })
        server.settings.put("help_center_chat_enabled", false)
        assertEquals("Help centre chat is not available.", errorOf { api.supportSync() })
    }

    /** The rules ClientApi's comments state: live drivers at 0.0 skipped, suggestions at 0.0 kept without a point, a one-point route drawn straight. */
    @Test fun parsingRules() = runBlocking {
        signIn()
        val shown = server.driver("Andreas", "a@example.com", "secret123").also { server.online(it, 34.68, 33.04) }
        server.online(server.driver("Petros", "p@example.com", "secret123"), 0.0, 33.05)
        // Petros, online at latitude 0.0, is left out.
        assertEquals(listOf(shown.id), api.liveDrivers().map { it.id })
        server.place("kiosk", "Harbour Kiosk", 0.0, 0.0)
        // A place at 0.0, 0.0 still appears in the suggestions, but without a point.
        assertNull(api.autocomplete("kiosk", "s1").single().point)
        val marina = api.placeDetails("limassol-marina"); val here = api.route("any:sedan4", marina, marina, "economy")
        // A route from a place to itself encodes a single point, yet the client still returns two
        // points for it.
        assertEquals(1 to listOf(marina.point, marina.point), decodePolyline(here.encodedPolyline).size to here.route)
    }
}
