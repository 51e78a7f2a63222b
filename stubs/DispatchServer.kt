// Stands in for the dispatch server (app-api.php, driver-api.php, booking-handler.php, places, route quotes), working on in-memory state.
package cy.com.taxi.limassol.stubs

import com.sun.net.httpserver.*
import java.io.File
import java.net.*
import java.text.SimpleDateFormat
import java.util.*
import kotlin.math.*
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class Fail(val code: Int, message: String) : Exception(message)
fun fail(message: String, code: Int = 400): Nothing = throw Fail(code, message)

class Account(val driver: Boolean, val id: String, var name: String, var email: String, var phone: String, var password: String) {
    var image = ""; var imageData = ""; var notify = true; var active = true; var online = false; var located = false
    var lat = 0.0; var lng = 0.0; var heading = 0.0; var speed = 0.0; var locatedAt = ""; var activeRef = ""
    var vehicleId = ""; var vehicleClass = ""; var vehicleType = ""; var wallet = 0.0; var identity = ""
    val tokens = mutableSetOf<String>(); val notices = mutableListOf<JSONObject>(); val support = JSONArray(); val ratings = mutableListOf<Int>()
    val vehicles = mutableListOf<JSONObject>(); val expenses = mutableListOf<JSONObject>(); val withdrawals = mutableListOf<JSONObject>()
    val addresses = mutableListOf<JSONObject>(); val cards = mutableListOf<JSONObject>()
}

/** A booking; via is "app" (booking-create) or "form" (booking-handler.php). */
class Ride(val reference: String, val client: Account, val fields: JSONObject, val fare: Double, val via: String) {
    var status = "pending"; var driver: Account? = null; var started = false; var final = false
    var commission = 0.0; var net = 0.0; var clientStars = 0; var driverStars = 0
    val declined = mutableSetOf<String>(); val chat = JSONArray()
}

class DispatchServer {
    val settings = JSONObject("""{"driver_location_enabled":true,"driver_location_interval_seconds":10,"live_sync_seconds":15,"help_center_chat_enabled":true,
        "driver_client_ratings_enabled":false,"commission_percent":15,"average_speed_kmh":30,"minivan_factor":1.3}""")
    val classes = JSONArray("""[{"id":"economy","name":"Economy","description":"Everyday rides","minimum_fare":8,"base_fare":3.5,"per_km":1.2},
        {"id":"comfort","name":"Comfort","badge":"Popular","minimum_fare":10,"base_fare":4.5,"per_km":1.5},{"id":"business","name":"Business","minimum_fare":15,"base_fare":6,"per_km":2}]""")
    val places = JSONArray(File("stubs/places.json").readText())
    /** When set, booking-create answers "Unknown app action" as an older server does. */
    var legacyBookingOnly = false
    var driverAutoApprove = true
    val accounts = mutableListOf<Account>(); val rides = linkedMapOf<String, Ride>()
    /** The last code e-mailed to each address (registration, password reset). */
    val codes = mutableMapOf<String, String>()
    /** FCM data messages sent: device token to data. */
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()
    private val sessions = mutableMapOf<String, Account>(); private val requests = mutableMapOf<String, Triple<String, Account?, String>>()
    private val quotes = mutableMapOf<String, Double>(); private val keys = mutableListOf<Pair<Account, JSONObject>>()
    private var seq = 0; private var p = JSONObject(); private var me: Account? = null; private var driverApi = false; private var sid: String? = null; private var cookie: String? = null
    private lateinit var http: HttpServer
    lateinit var url: String; private set

    fun start() = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { synchronized(this@DispatchServer) { respond(it) } }; start() }
        url = "http://127.0.0.1:${http.address.port}/"
    }
    fun stop() = http.stop(0)

    // Seeding for tests and runs.
    fun rider(name: String, email: String, password: String, phone: String = "") = Account(false, "c${++seq}", name, email, phone, password).also { accounts += it }
    fun driver(name: String, email: String, password: String, phone: String = "", vehicle: String = "Toyota Corolla", plate: String = "KXA 101") =
        Account(true, "d${++seq}", name, email, phone, password).also { accounts += it; this.vehicle(it, vehicle, plate) }
    fun vehicle(driver: Account, name: String, plate: String, vehicleClass: String = "economy", type: String = "sedan4") = (type.startsWith("minivan")).let { van ->
        ok("value" to "v${++seq}", "name" to name, "make" to name.substringBefore(' '), "model" to name.substringAfter(' ', ""), "plate" to plate, "vehicle_class" to vehicleClass,
            "vehicle_type" to type, "vehicle_type_name" to if (van) "Minivan" else "Sedan", "capacity" to if (van) 7 else 4)
    }.also { driver.vehicles += it; if (driver.vehicleId.isEmpty()) select(driver, it, vehicleClass, type) }
    fun online(driver: Account, lat: Double, lng: Double) { driver.online = true; locate(driver, lat, lng) }
    fun place(id: String, label: String, lat: Double, lng: Double, area: String = "Limassol") { places.put(ok("place_id" to id, "label" to label, "area" to area, "lat" to lat, "lng" to lng)) }
    fun account(email: String) = accounts.first { it.email.equals(email, true) }

    private fun respond(ex: HttpExchange) {
        cookie = null
        val (code, out) = try { 200 to route(ex).put("ok", true) } catch (e: Exception) { (if (e is Fail) e.code else 500) to ok("ok" to false, "error" to (e.message ?: "$e")) }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json"); cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val body = ex.requestBody.readBytes().decodeToString()
        p = if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")) JSONObject(body.ifBlank { "{}" }) else form(body)
        form(ex.requestURI.rawQuery.orEmpty()).let { q -> q.keys().forEach { if (!p.has(it)) p.put(it, q.get(it)) } }
        val path = ex.requestURI.path.trimStart('/'); driverApi = path == "driver-api.php"
        sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }.firstOrNull { it.startsWith(cookieName(driverApi) + "=") }?.substringAfter('=')
        me = sessions[sid]?.takeIf { it.driver == driverApi }
        val action = s("action")
        return when (path) {
            "app-api.php" -> common(action) ?: client(action)
            "driver-api.php" -> common(action) ?: driverAction(action)
            "booking-handler.php" -> book("form")
            "reverse-geocode.php" -> point(d("lat"), d("lng")).let { at -> ok("place" to place(places.objs().minBy { km(it.pt(), at) })) }
            "places-autocomplete.php" -> s("q").lowercase().let { q -> ok("suggestions" to JSONArray(places.objs().filter { q.isNotEmpty() && "${it["label"]} ${it["area"]}".lowercase().contains(q) }.map {
                place(it).put("main_text", it["label"]).put("secondary_text", it["area"]).put("description", "${it["label"]}, ${it["area"]}") })) }
            "place-details.php" -> ok("place" to place(places.objs().firstOrNull { it["place_id"] == s("place_id") } ?: missing("Place")))
            "route-quote.php" -> quote()
            else -> missing("Page")
        }
    }

    private fun common(a: String): JSONObject? = when (a) {
        "config" -> ok("settings" to settings)
        "sync" -> ok("settings" to settings, "bookings" to rides(u), "notifications" to JSONArray(u.notices), "support" to support(u)).apply {
            if (u.driver) put("driver", user(u)).put("expenses", JSONArray(u.expenses)).put("withdrawals", JSONArray(u.withdrawals)) else put("user", user(u)).put("account_hub", hub(u)) }
        "login" -> {
            val id = need(if (driverApi) "identifier" else "email", if (driverApi) "Email or phone" else "Email"); val pw = need("password", "Password")
            val a = find(id)?.takeIf { it.password == pw } ?: fail("Incorrect email or password.", 401)
            when {
                a.driver && !a.active -> fail("Your account is waiting for approval.", 403)
                !a.active -> { send(a); ok("user" to user(a), "verification_required" to true, "client_id" to a.id, "email" to a.email) }
                else -> signIn(a)
            }
        }
        "register" -> {
            val name = need("name", "Name"); val email = newEmail(); val phone = need("phone", "Phone"); val password = password("password", "Password")
            if (driverApi) driver(name, email, password, phone, need("vehicle", "Vehicle"), need("plate", "Plate")).let { a -> a.active = driverAutoApprove
                (if (a.active) signIn(a) else ok()).put("active", a.active).put("message", if (a.active) "Welcome aboard, $name." else "Thanks, $name. Your account awaits approval.") }
            else rider(name, email, password, phone).let { a -> a.active = false; send(a); ok("verification_required" to true, "client_id" to a.id, "email" to email, "message" to "Code sent to $email.") }
        }
        "logout" -> { u; sessions.remove(sid); ok() }
        "forgot-password-start" -> (find(need("identifier", "Email or phone")) ?: fail("No account has that email or phone.", 404)).let { a ->
            val id = "r${++seq}"; requests[id] = Triple("reset", a, send(a)); ok("request_id" to id, "message" to "We sent a reset code to ${a.email}.") }
        "passkey-login-options" -> challenge("login", null) { it.put("rpId", RP).put("allowCredentials", JSONArray()) }
        "passkey-login-finish" -> credential(request("login").third).let { c -> signIn(keys.firstOrNull { it.second["credential"] == c && it.first.driver == driverApi }?.first ?: fail("This passkey is not registered.", 404)) }
        "passkey-register-options" -> challenge("register", u) { it.put("rp", ok("id" to RP, "name" to "Limassol Taxi")).put("user", ok("id" to b64(u.id.toByteArray()), "name" to u.email, "displayName" to u.name))
            .put("pubKeyCredParams", JSONArray(listOf(-7, -257).map { alg -> ok("type" to "public-key", "alg" to alg) })) }
        "passkey-register-finish" -> u.let { me -> request("register").let { r -> if (r.second !== me) fail("This request has expired.")
            // Only the credential id is stored with the key; no public key is taken from the
            // attestation, so a later sign-in matches on the id alone. Under WebAuthn, the relying
            // party keeps the credential's public key and checks every assertion signature against
            // it.
            keys += me to ok("id" to "k${++seq}", "label" to s("label").ifEmpty { "Passkey" }, "created_at" to now(), "credential" to credential(r.third)); ok() } }
        "passkeys" -> u.let { me -> ok("passkeys" to JSONArray(keys.filter { it.first === me }.map { JSONObject(it.second, arrayOf("id", "label", "created_at")) })) }
        "passkey-remove" -> u.let { me -> if (!keys.removeIf { it.first === me && it.second["id"] == s("id") }) missing("Passkey"); ok() }
        "password-change" -> { if (s("current_password") != u.password) fail("Current password is incorrect.")
            password("new_password", "New password").let { if (it != s("confirm_password")) fail("Passwords do not match."); u.password = it }; ok() }
        "notification-preference" -> { u.notify = p.optBoolean("enabled"); ok() }
        "profile-update" -> { val n = need("name", "Name"); val e = newEmail(); u.let { a -> a.name = n; a.email = e; a.phone = s("phone") }; ok() }
        "profile-image-save" -> u.let { a -> a.imageData = s("data_url").takeIf { it.startsWith("data:image/") } ?: fail("Please choose an image.")
            a.image = "profile-image.php?id=${a.id}&v=${++seq}"; ok("profile_image" to a.image) }
        "profile-image-delete" -> { u.image = ""; u.imageData = ""; ok() }
        "support-sync" -> { helpChat(); ok("support" to support(u)) }
        "support-send" -> { helpChat(); val file = s("attachment_data"); if (s("message").isEmpty() && file.isEmpty()) fail("Message is required.")
            if (file.length > 8_000_000) fail("Attachment must be smaller than 6 MB.")
            u.support.put(line(u, s("message")).put("attachment_name", s("attachment_name").ifEmpty { null })); ok("support" to support(u)) }
        "device-token" -> u.let { a -> val t = need("token", "Token"); accounts.forEach { it.tokens.remove(t) }; a.tokens += t; ok() }
        "chat-send" -> ride().let { r -> val other = if (r.client === u) r.driver ?: fail("No driver is assigned yet.") else if (r.driver === u) r.client else missing("Booking")
            val m = need("message", "Message"); r.chat.put(line(u, m))
            notify(other, "New message from ${u.name}", m, "chat", "reference" to r.reference); ok("chat" to r.chat) }
        else -> null
    }

    private fun client(a: String): JSONObject = when (a) {
        "verify-registration" -> registrant().let { c -> if (need("code", "Code") != codes[c.email]) fail("Incorrect verification code."); c.active = true; codes.remove(c.email); signIn(c) }
        "resend-verification" -> registrant().let { c -> send(c); ok("client_id" to c.id, "email" to c.email, "message" to "Code sent to ${c.email}.") }
        "forgot-password-finish" -> request("reset").let { r -> if (need("code", "Code") != r.third) fail("Incorrect code.")
            r.second!!.password = password("new_password", "New password"); requests.remove(s("request_id")); ok() }
        "mark-notification" -> { (u.notices.firstOrNull { it["id"] == s("id") } ?: missing("Notification")).put("read", true); ok() }
        "account-hub" -> hubOk()
        "address-save" -> { u; val label = need("label", "Label"); val address = need("address", "Address"); val x = upsert(u.addresses, "a", "Address")
            x.put("label", label).put("address", address).put("place_id", s("place_id")).put("lat", p.optDouble("lat", 0.0)).put("lng", p.optDouble("lng", 0.0))
            if (p.optBoolean("is_default") || u.addresses.size == 1) u.addresses.forEach { it.put("is_default", it === x) }; hubOk() }
        "address-delete" -> { drop(u.addresses, "Address"); hubOk() }
        "card-save" -> { u; val brand = need("brand", "Card brand"); val last4 = s("last4").takeIf { it.matches(Regex("\\d{4}")) } ?: fail("Enter the last 4 digits of the card.")
            val month = p.optInt("exp_month"); val year = p.optInt("exp_year"); if (month !in 1..12 || year * 100 + month < now("yyyyMM").toInt()) fail("Check the card's expiry date.")
            val x = upsert(u.cards, "card", "Card").put("nickname", s("nickname")).put("brand", brand).put("last4", last4).put("exp_month", month).put("exp_year", year)
            defaultCard(x.takeIf { p.optBoolean("is_default") }); hubOk() }
        "card-delete" -> { drop(u.cards, "Card"); defaultCard(null); hubOk() }
        "card-default" -> { defaultCard(u.cards.firstOrNull { it["id"] == s("id") } ?: missing("Card")); hubOk() }
        // A card top-up is credited at once; other methods once the payment arrives.
        "wallet-topup-request" -> { u; val amount = amount(); if (s("method") == "card") u.wallet = r2(u.wallet + amount); ok() }
        "identity-submit" -> { u; need("legal_name", "Legal name"); need("document_type", "Document type")
            if (listOf("front", "back", "selfie").any { !s("${it}_data_url").startsWith("data:image/") }) fail("All three photos are required."); u.identity = "pending"; ok() }
        "live-drivers" -> { u; ok("drivers" to JSONArray(accounts.filter { it.driver && it.online && it.located }.map {
            ok("id" to it.id, "lat" to it.lat, "lng" to it.lng, "bearing" to it.heading, "speed" to it.speed, "updated_at" to it.locatedAt) })) }
        "booking-config" -> ok("vehicles" to JSONArray(listOf("any:sedan4", "any:minivan7")), "services" to JSONArray(classes.objs().map { it["id"] }), "payment_methods" to JSONArray(listOf("cash", "card")),
            "payments_enabled" to true, "class_options" to classes, "vehicle_options" to JSONArray(listOf("Sedan" to 4, "Minivan" to 7).map { (title, seats) -> val id = title.lowercase() + seats
                ok("id" to id, "title" to title, "value" to "any:$id", "descriptor" to "Up to $seats passengers", "capacity" to seats) }))
        "client-location" -> { locate(u, d("lat"), d("lng")); ok() }
        "available-vehicles" -> { u; val at = point(d("pickup_lat"), d("pickup_lng")); val cls = s("vehicle_class"); val type = s("vehicle_type")
            ok("vehicles" to JSONArray(accounts.filter { it.driver && it.online && (cls.isEmpty() || it.vehicleClass == cls) && (type.isEmpty() || it.vehicleType == type) }.map { dr ->
                val km = if (dr.located) r2(km(doubleArrayOf(dr.lat, dr.lng), at)) else -1.0; val c = classOf(dr.vehicleClass)
                JSONObject(dr.vehicles.first { it["value"] == dr.vehicleId }.toString()).apply { listOf("minimum_fare", "base_fare", "per_km").forEach { put(it, c[it]) } }
                    .put("driver_id", dr.id).put("driver_name", dr.name).put("driver_phone", dr.phone).put("driver_profile_image", dr.image).put("vehicle_class", dr.vehicleClass)
                    .put("vehicle_class_name", c["name"]).put("vehicle_type", dr.vehicleType).put("online", true).put("live", dr.located).put("distance_to_pickup_km", km)
                    .put("eta_minutes", if (km < 0) 0 else minutes(km)).put("rating_average", if (dr.ratings.isEmpty()) 0.0 else r2(dr.ratings.average())).put("rating_count", dr.ratings.size)
            }.sortedBy { it.getDouble("distance_to_pickup_km").let { k -> if (k < 0) 1e9 else k } })) }
        "booking-cancel" -> mine().let { r -> if (r.final || r.started) fail("This booking can no longer be cancelled."); r.status = "cancelled"; r.final = true
            r.driver?.let { notify(it, "Booking cancelled", "${r.reference} was cancelled by the client.", "cancelled", "reference" to r.reference) }; ok() }
        "booking-create" -> book("app")
        "rating-submit" -> mine().let { r -> if (r.status != "completed") fail("The trip is not completed yet."); if (r.driverStars > 0) fail("You have already rated this trip.")
            stars("trip_stars"); r.driverStars = stars("stars"); r.driver?.ratings?.add(r.driverStars); ok() }
        "driver-report" -> mine().let { r -> val dr = r.driver ?: fail("No driver to report."); val text = need("description", "Description")
            u.support.put(line(u, "Report about ${dr.name} on ${r.reference} (${s("mode")}): $text")); ok() }
        else -> fail("Unknown app action", 404)
    }

    private fun driverAction(a: String): JSONObject = when (a) {
        "availability" -> { u.online = p.optBoolean("online"); ok() }
        "accept" -> open().let { r -> if (!u.online) fail("Go online to accept bookings."); r.driver = u; r.status = if (upcoming(r)) "upcoming" else "accepted"
            tell(r, if (r.status == "upcoming") "Booking reserved" else "Driver assigned", "${u.name} will drive you (${r.reference})."); ok() }
        "decline" -> open().let { r -> r.declined += u.id; ok() }
        "start" -> assigned().let { r -> if (r.started) fail("This booking has already started."); r.started = true; r.status = "on_the_way"; tell(r, TITLES.getValue(r.status), r.reference); ok() }
        "unassign" -> assigned().let { r -> if (r.started) fail("A started booking cannot be released."); need("reason", "Reason")
            r.driver = null; r.status = "pending"; r.declined += u.id; tell(r, "Driver released your booking", "We are finding you another driver.", "released"); offer(r); ok() }
        "progress" -> assigned().let { r -> if (!r.started) fail("Start the booking first."); r.status = s("status").takeIf { it in STEPS } ?: fail("Unknown trip status."); tell(r, TITLES.getValue(r.status), r.reference); ok() }
        "finish" -> assigned().let { r -> val st = s("status").takeIf { it in ENDS } ?: fail("Unknown trip status."); if (st == "completed" && !r.started) fail("Start the booking first.")
            r.status = st; r.final = true
            if (st == "completed") { r.commission = r2(r.fare * settings.optDouble("commission_percent", 15.0) / 100); r.net = r2(r.fare - r.commission) }
            tell(r, TITLES.getValue(st), "${r.reference} · ${money(r.fare)}"); ok() }
        "rate-client" -> ride().let { r -> if (!settings.optBoolean("driver_client_ratings_enabled")) fail("Client ratings are turned off.")
            if (r.driver !== u) missing("Booking"); if (!r.final) fail("The trip is not finished yet."); if (r.clientStars > 0) fail("You have already rated this client.")
            r.clientStars = stars("stars"); r.client.ratings += r.clientStars; ok() }
        "withdraw-request" -> { u; val amount = amount(); val balance = r2(rides.values.filter { it.driver === u }.sumOf { it.net } - u.withdrawals.sumOf { it.getDouble("amount") })
            if (amount > balance) fail("Your balance is only ${money(balance)}.")
            u.withdrawals += ok("id" to "w${++seq}", "amount" to amount, "note" to s("note"), "status" to "pending"); ok("withdrawals" to JSONArray(u.withdrawals)) }
        "expense-add" -> { u; val amount = amount(); u.expenses += ok("id" to "e${++seq}", "amount" to amount, "reason" to need("reason", "Reason"), "description" to s("description"))
            ok("expenses" to JSONArray(u.expenses)) }
        "expense-delete" -> { drop(u.expenses, "Expense"); ok("expenses" to JSONArray(u.expenses)) }
        "vehicle-select" -> (u.vehicles.firstOrNull { it["value"] == s("vehicle_id") } ?: missing("Vehicle")).let { v ->
            select(u, v, s("vehicle_class").ifEmpty { v.getString("vehicle_class") }, s("vehicle_type").ifEmpty { v.getString("vehicle_type") }); ok() }
        "location" -> { locate(u, d("lat"), d("lng")); u.heading = p.optDouble("heading", 0.0); u.speed = p.optDouble("speed", 0.0); u.activeRef = s("active_ref"); ok() }
        else -> fail("Unknown app action", 404)
    }

    private val u: Account get() = me ?: fail("Please sign in.", 401)
    private fun s(k: String) = p.optString(k).trim()
    private fun need(k: String, label: String) = s(k).ifEmpty { fail("$label is required.") }
    private fun d(k: String) = p.optDouble(k, Double.NaN)
    private fun missing(what: String): Nothing = fail("$what not found.", 404)
    private fun drop(list: MutableList<JSONObject>, what: String) { if (!list.removeIf { it["id"] == s("id") }) missing(what) }
    private fun amount() = r2(d("amount").takeIf { it > 0 } ?: fail("Amount must be greater than zero."))
    private fun stars(k: String) = p.optInt(k).takeIf { it in 1..5 } ?: fail("Choose 1 to 5 stars.")
    private fun password(k: String, label: String) = need(k, label).also { if (it.length < 8) fail("$label must be at least 8 characters.") }
    private fun newEmail() = need("email", "Email").also { e -> if (!e.contains('@')) fail("Enter a valid email address.")
        if (accounts.any { it.driver == driverApi && it !== me && it.email.equals(e, true) }) fail("That email is already registered.") }
    private fun find(id: String) = accounts.firstOrNull { it.driver == driverApi && (it.email.equals(id, true) || it.phone.isNotEmpty() && it.phone == id) }
    private fun registrant() = accounts.firstOrNull { !it.driver && it.id == s("client_id") } ?: missing("Account")
    private fun send(a: Account) = "%06d".format(Random.nextInt(1_000_000)).also { codes[a.email] = it }
    private fun signIn(a: Account): JSONObject { val id = UUID.randomUUID().toString(); sessions[id] = a; cookie = "${cookieName(a.driver)}=$id; Path=/; HttpOnly"; return ok("user" to user(a)) }
    private fun user(a: Account) = ok("id" to a.id, "name" to a.name, "email" to a.email, "phone" to a.phone, "profile_image" to a.image).apply {
        if (a.driver) put("online", a.online).put("notifications_enabled", a.notify).put("vehicle_id", a.vehicleId).put("vehicle_class", a.vehicleClass).put("vehicle_type", a.vehicleType).put("vehicles", JSONArray(a.vehicles)) }
    private fun hubOk() = ok("hub" to hub(u))
    private fun hub(a: Account) = ok("addresses" to JSONArray(a.addresses), "cards" to JSONArray(a.cards), "wallet_balance" to a.wallet, "identity_status" to a.identity)
    private fun line(a: Account, text: String) = ok("sender_type" to if (a.driver) "driver" else "client", "message" to text, "created_at" to now())
    private fun support(a: Account) = ok("status" to if (a.support.length() == 0) "" else "open", "messages" to a.support)
    private fun helpChat() { u; if (!settings.optBoolean("help_center_chat_enabled")) fail("Help centre chat is not available.", 403) }
    private fun upsert(list: MutableList<JSONObject>, prefix: String, what: String) = s("id").let { id ->
        if (id.isEmpty()) ok("id" to "$prefix${++seq}").also { list += it } else list.firstOrNull { it["id"] == id } ?: missing(what) }
    private fun defaultCard(card: JSONObject?) { val x = card ?: u.cards.firstOrNull { it.optBoolean("is_default") } ?: u.cards.firstOrNull(); u.cards.forEach { it.put("is_default", it === x) } }
    private fun select(a: Account, v: JSONObject, cls: String, type: String) { classOf(cls); a.vehicleId = v.getString("value"); a.vehicleClass = cls; a.vehicleType = type }
    private fun locate(a: Account, lat: Double, lng: Double) { point(lat, lng); a.lat = lat; a.lng = lng; a.located = true; a.locatedAt = now() }

    private fun challenge(kind: String, owner: Account?, fill: (JSONObject) -> Unit): JSONObject {
        val id = "r${++seq}"; val ch = b64(Random.nextBytes(32)); requests[id] = Triple(kind, owner, ch)
        return ok("request_id" to id, "request_json" to ok("challenge" to ch, "timeout" to 60000).also(fill).toString())
    }
    private fun request(kind: String) = requests[s("request_id")]?.takeIf { it.first == kind } ?: fail("This request has expired.")
    /** The credential id of a WebAuthn response whose client data carries the challenge; signatures are not checked. */
    private fun credential(challenge: String): String {
        val j = runCatching { JSONObject(s("response_json")) }.getOrNull() ?: fail("Invalid passkey response.")
        val data = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(j.getJSONObject("response").getString("clientDataJSON")))) }.getOrNull()
        // Only the challenge in clientDataJSON is compared. The type and origin fields are never
        // read. WebAuthn verification also requires type to be webauthn.create or webauthn.get and
        // the origin to match the relying party.
        if (data?.optString("challenge") != challenge) fail("The passkey challenge does not match.")
        requests.remove(s("request_id")); return j.optString("id").ifEmpty { fail("Invalid passkey response.") }
    }

    private fun ride() = u.let { rides[need("reference", "Booking reference")] ?: missing("Booking") }
    private fun mine() = ride().also { if (it.client !== u) missing("Booking") }
    private fun open() = ride().also { if (it.driver != null || it.final) fail("This booking is no longer available.", 409) }
    private fun assigned() = ride().also { if (it.driver !== u) missing("Booking"); if (it.final) fail("This booking is already finished.") }
    private fun upcoming(r: Ride) = r.fields.optString("pickup_date") > today()
    private fun rides(v: Account) = JSONArray(rides.values.filter { if (v.driver) it.driver === v || v.online && it.driver == null && !it.final && v.id !in it.declined else it.client === v }.map { r ->
        ok("reference" to r.reference, "status" to r.status, "price" to money(r.fare), "client_name" to r.client.name, "driver_name" to r.driver?.name.orEmpty(), "accepted_by_me" to (r.driver === v),
            "driver_started" to r.started, "final" to r.final, "commission_amount" to r.commission, "net_payout" to r.net, "chat" to r.chat)
            .apply { TRIP.forEach { put(it, r.fields.optString(it)) } } })

    private fun book(via: String): JSONObject {
        if (via == "app" && legacyBookingOnly) fail("Unknown app action", 404)
        val c = u; need("pickup", "Pickup"); need("destination", "Destination")
        val date = s("pickup_date"); if (date.isNotEmpty() && (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || date < today())) fail("Pickup date must be today or later.")
        val fare = quotes[s("quote_token")] ?: if (d("pickup_lat").isNaN() || d("destination_lat").isNaN()) fail("Please get a price quote first.") else price(end("pickup"), end("destination")).second
        val r = Ride("LTC${10000 + ++seq}", c, JSONObject(p.toString()), fare, via); rides[r.reference] = r; offer(r)
        return ok("reference" to r.reference)
    }
    /** Offers the booking to every online driver who has not declined it. */
    private fun offer(r: Ride) = accounts.filter { it.driver && it.online && it.id !in r.declined }.forEach {
        val f = r.fields; val later = upcoming(r)
        notify(it, if (later) "📅 Upcoming booking request" else "🚕 New ride request", "${f["pickup"]} → ${f["destination"]}", "open_booking",
            "event" to if (later) "upcoming_booking_request" else "new_booking", "reference" to r.reference, "fare" to money(r.fare), "payment" to f.optString("payment_method"),
            *TRIP.map { k -> k to f.optString(k) }.toTypedArray())
    }
    private fun tell(r: Ride, title: String, body: String, source: String = r.status) = notify(r.client, title, body, source, "reference" to r.reference)
    /** A notice for the account, pushed to its device tokens unless it turned notifications off. */
    private fun notify(a: Account, title: String, body: String, source: String, vararg extra: Pair<String, String>) {
        a.notices.add(0, ok("id" to "n${++seq}", "title" to title, "body" to body, "source" to source, "read" to false))
        // Each push is only appended to pushes as a token and data pair, and nothing is sent to
        // Firebase Cloud Messaging. Firebase would deliver the data message to the device
        // registered under that token.
        if (a.notify) a.tokens.forEach { pushes += it to mapOf("title" to title, "body" to body, "source" to source) + extra }
    }

    private fun quote(): JSONObject {
        val a = end("pickup"); val b = end("destination"); val (km, fare, minutes) = price(a, b)
        val n = (km / 0.5).toInt().coerceIn(1, 40); val token = "q${++seq}"; quotes[token] = fare
        val line = (0..n).map { i -> List(2) { k -> ((a[k] + (b[k] - a[k]) * i / n) * 1e5).roundToInt() } }.distinct()
        return ok("quote" to ok("distance_km" to km, "duration_minutes" to minutes, "price" to money(fare), "encoded_polyline" to encode(line)), "quote_token" to token)
    }
    /** Distance (km), fare and minutes for the request's class and vehicle. */
    private fun price(a: DoubleArray, b: DoubleArray): Triple<Double, Double, Int> {
        val c = classOf(s("service_tier").ifEmpty { s("vehicle_class") }.ifEmpty { "economy" }); val km = r2(km(a, b))
        val factor = if ("${s("vehicle")} ${s("vehicle_type")}".contains("minivan", true)) settings.optDouble("minivan_factor", 1.0) else 1.0
        return Triple(km, r2(max(c.getDouble("minimum_fare"), c.getDouble("base_fare") + c.getDouble("per_km") * km) * factor), max(1, minutes(km)))
    }
    private fun minutes(km: Double) = ceil(km / settings.optDouble("average_speed_kmh", 30.0) * 60).toInt()
    private fun end(k: String) = if (!d("${k}_lat").isNaN() && !d("${k}_lng").isNaN()) point(d("${k}_lat"), d("${k}_lng"))
        else places.objs().firstOrNull { it["place_id"] == s("${k}_place_id") }?.pt() ?: fail("${k.replaceFirstChar { it.uppercase() }} location is required.")
    private fun classOf(id: String) = classes.objs().firstOrNull { it.getString("id").equals(id, true) } ?: fail("Unknown ride class.")
    private fun place(j: JSONObject) = ok("place_id" to j["place_id"], "label" to j["label"], "lat" to j["lat"], "lng" to j["lng"])

    companion object {
        const val RP = "taxi.limassol.example"
        private val TITLES = mapOf("on_the_way" to "Your driver is on the way", "arrived" to "Your driver has arrived", "on_trip" to "Trip started",
            "completed" to "Trip completed", "no_show" to "Marked as no-show", "cancelled" to "Cancelled by the driver")
        private val STEPS = TITLES.keys.take(3); private val ENDS = TITLES.keys.drop(3); private val TRIP = listOf("pickup", "destination", "pickup_date", "pickup_time")
        fun ok(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun cookieName(driver: Boolean) = if (driver) "ltc_driver_app_session" else "ltc_client_app_session"
        private fun form(s: String) = JSONObject().apply { s.split('&').filter { it.isNotEmpty() }.forEach { put(dec(it.substringBefore('=')), dec(it.substringAfter('=', ""))) } }
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
        private fun JSONObject.pt() = doubleArrayOf(getDouble("lat"), getDouble("lng"))
        private fun point(lat: Double, lng: Double) = if (lat.isNaN() || lng.isNaN() || abs(lat) > 90 || abs(lng) > 180) fail("Invalid coordinates.") else doubleArrayOf(lat, lng)
        private fun today() = now("yyyy-MM-dd")
        private fun now(f: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("Europe/Nicosia") }.format(Date())
        private fun money(v: Double) = String.format(Locale.US, "€%.2f", v)
        private fun r2(v: Double) = Math.round(v * 100) / 100.0
        /** Great-circle distance in km (haversine). */
        fun km(a: DoubleArray, b: DoubleArray): Double {
            val h = sin(Math.toRadians(b[0] - a[0]) / 2).pow(2) + cos(Math.toRadians(a[0])) * cos(Math.toRadians(b[0])) * sin(Math.toRadians(b[1] - a[1]) / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(h))
        }
        /** Encoded polyline: zig-zag deltas of 1e-5 degrees in 5-bit chunks offset by 63. */
        fun encode(points: List<List<Int>>) = buildString {
            var last = listOf(0, 0)
            points.forEach { pt -> for (k in 0..1) { var v = (pt[k] - last[k]).let { if (it < 0) (it shl 1).inv() else it shl 1 }
                while (v >= 0x20) { append(Char((0x20 or (v and 0x1f)) + 63)); v = v shr 5 }; append(Char(v + 63)) }; last = pt }
        }
    }
}
