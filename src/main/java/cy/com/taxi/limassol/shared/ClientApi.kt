/*
 * Wraps the taxi service's HTTP endpoints for the rider app and turns their JSON replies into the
 * app's model objects. Every call goes through one SessionHttpClient, so the session state that
 * client holds is shared by all methods, and logout clears its cookie. Most actions are
 * `app-api.php?action=...` requests; geocoding, autocomplete, place details and route quotes use
 * separate PHP endpoints. Several flows need two calls in order: login or register and then
 * verification, forgot-password start and then finish, and passkey options and then finish. Most
 * list parsers skip array entries that are not objects and fill missing fields with defaults.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built once per base URL; it holds no state of its own beyond the shared HTTP client.
 */
class ClientApi(context: Context, baseUrl: String) {
    /**
     * The user-agent string and the fourth argument are fixed here, so every request from this
     * class carries the same values.
     */
    private val http = SessionHttpClient(context, baseUrl, "RideAppClientAndroid/97.1 CityRideClientAndroid/97.1", "ltc_client_app_session")
    /**
     * The "settings" object is read with optJSONObject, so a reply without it passes null into
     * parseSettings.
     */
    suspend fun config(): AppSettings = parseSettings(http.get("app-api.php?action=config").optJSONObject("settings"))
    suspend fun login(email: String, password: String): ClientLoginResult {
        val payload = http.postJson("app-api.php?action=login", JSONObject().put("email", email).put("password", password))
        val user = parseClient(payload.getJSONObject("user"))
        // When the reply omits client_id or email, the parsed user's id and email fill in, and
        // verification_required defaults to false. Login therefore counts as complete unless the
        // server says otherwise.
        return ClientLoginResult(user, payload.optBoolean("verification_required", false), payload.optString("client_id", user.id), payload.optString("email", user.email), payload.optString("message"))
    }
    suspend fun register(name: String, email: String, phone: String, password: String, inviteCode: String = ""): RegistrationResult {
        val payload = http.postJson("app-api.php?action=register", JSONObject().put("name", name).put("email", email).put("phone", phone).put("password", password).put("invite_code", inviteCode))
        // Unlike login, verification_required defaults to true here, so a reply without the flag
        // still sends the caller to the code-entry step.
        return RegistrationResult(payload.optBoolean("verification_required", true), payload.optString("client_id"), payload.optString("email"), payload.optString("message"))
    }
    /**
     * getJSONObject("user") throws org.json's JSONException when the reply carries no user, so a
     * verification reply without a user fails instead of returning an empty client.
     */
    suspend fun verifyRegistration(clientId: String, code: String): ClientUser = parseClient(http.postJson("app-api.php?action=verify-registration", JSONObject().put("client_id", clientId).put("code", code)).getJSONObject("user"))
    suspend fun resendVerification(clientId: String): RegistrationResult {
        val payload = http.postJson("app-api.php?action=resend-verification", JSONObject().put("client_id", clientId))
        // The result always reports verification as required, and it keeps the caller's clientId
        // when the reply omits client_id.
        return RegistrationResult(true, payload.optString("client_id", clientId), payload.optString("email"), payload.optString("message"))
    }
    /**
     * The finally block clears the cookie even when the logout POST throws, so the local session
     * is dropped either way. The exception still reaches the caller.
     */
    suspend fun logout() { try { http.postJson("app-api.php?action=logout", JSONObject()) } finally { http.clearCookie() } }
    suspend fun forgotPasswordStart(identifier: String): PasswordResetRequest = http.postJson("app-api.php?action=forgot-password-start", JSONObject().put("identifier", identifier)).let {
        // The returned request_id is the value forgotPasswordFinish expects back, together with
        // the emailed code.
        PasswordResetRequest(it.optString("request_id"), it.optString("message"))
    }
    suspend fun forgotPasswordFinish(requestId: String, code: String, newPassword: String) {
        http.postJson("app-api.php?action=forgot-password-finish", JSONObject().put("request_id", requestId).put("code", code).put("new_password", newPassword))
    }

    /**
     * The options are fetched first, and passkeyLoginFinish later sends a request id along with
     * the authenticator's response JSON.
     */
    suspend fun passkeyLoginOptions(): CredentialRequest = credentialRequest(http.postJson("app-api.php?action=passkey-login-options", JSONObject()))
    suspend fun passkeyLoginFinish(requestId: String, responseJson: String): ClientUser =
        parseClient(http.postJson("app-api.php?action=passkey-login-finish", JSONObject().put("request_id", requestId).put("response_json", responseJson)).getJSONObject("user"))
    suspend fun passkeyRegisterOptions(androidCertSha256: String = ""): CredentialRequest =
        credentialRequest(http.postJson("app-api.php?action=passkey-register-options", JSONObject().put("android_cert_sha256", androidCertSha256)))
    suspend fun passkeyRegisterFinish(requestId: String, responseJson: String, label: String) {
        http.postJson("app-api.php?action=passkey-register-finish", JSONObject().put("request_id", requestId).put("response_json", responseJson).put("label", label))
    }
    suspend fun passkeys(): List<PasskeyInfo> = parsePasskeys(http.get("app-api.php?action=passkeys").optJSONArray("passkeys"))
    suspend fun removePasskey(id: String) { http.postJson("app-api.php?action=passkey-remove", JSONObject().put("id", id)) }
    suspend fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        http.postJson("app-api.php?action=password-change", JSONObject().put("current_password", currentPassword).put("new_password", newPassword).put("confirm_password", confirmPassword))
    }
    suspend fun sync(): ClientSync {
        val payload = http.get("app-api.php?action=sync")
        // The user object is required and throws when absent. Settings, bookings, notifications,
        // account hub and support are read with opt* calls, so each may reach its parser as null.
        return ClientSync(parseClient(payload.getJSONObject("user")), parseSettings(payload.optJSONObject("settings")), bookings(payload.optJSONArray("bookings")), notices(payload.optJSONArray("notifications")), parseHub(payload.optJSONObject("account_hub")), parseSupport(payload.optJSONObject("support")))
    }
    suspend fun accountHub(): ClientHub = parseHub(http.get("app-api.php?action=account-hub").optJSONObject("hub"))
    suspend fun saveAddress(address: SavedAddress): ClientHub {
        // Saving sends the whole address, including id and is_default, and returns the account hub
        // rebuilt from the reply's "hub" object. The delete, card and default-card calls below
        // follow the same pattern.
        val payload = http.postJson("app-api.php?action=address-save", JSONObject().put("id", address.id).put("label", address.label).put("address", address.address).put("place_id", address.placeId).put("lat", address.lat).put("lng", address.lng).put("is_default", address.isDefault))
        return parseHub(payload.optJSONObject("hub"))
    }
    suspend fun deleteAddress(id: String): ClientHub = parseHub(http.postJson("app-api.php?action=address-delete", JSONObject().put("id", id)).optJSONObject("hub"))
    suspend fun saveCard(card: PaymentCard): ClientHub {
        val payload = http.postJson("app-api.php?action=card-save", JSONObject().put("id", card.id).put("nickname", card.nickname).put("brand", card.brand).put("last4", card.last4).put("exp_month", card.expMonth).put("exp_year", card.expYear).put("is_default", card.isDefault))
        return parseHub(payload.optJSONObject("hub"))
    }
    suspend fun deleteCard(id: String): ClientHub = parseHub(http.postJson("app-api.php?action=card-delete", JSONObject().put("id", id)).optJSONObject("hub"))
    suspend fun setDefaultCard(id: String): ClientHub = parseHub(http.postJson("app-api.php?action=card-default", JSONObject().put("id", id)).optJSONObject("hub"))
    /**
     * The method defaults to "card", and the amount goes out as a JSON number.
     */
    suspend fun requestWalletTopup(amount: Double, method: String = "card") { http.postJson("app-api.php?action=wallet-topup-request", JSONObject().put("amount", amount).put("method", method)) }
    suspend fun submitIdentity(legalName: String, documentType: String, frontData: String, backData: String, selfieData: String) {
        // The three images travel as data-URL strings under the *_data_url keys.
        http.postJson("app-api.php?action=identity-submit", JSONObject().put("legal_name", legalName).put("document_type", documentType).put("front_data_url", frontData).put("back_data_url", backData).put("selfie_data_url", selfieData))
    }

    suspend fun liveDrivers(): List<DriverLocation> {
        // A reply with no "drivers" array yields an empty list instead of failing.
        val array = http.get("app-api.php?action=live-drivers").optJSONArray("drivers") ?: JSONArray()
        val output = mutableListOf<DriverLocation>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val lat = item.optDouble("lat", 0.0); val lng = item.optDouble("lng", 0.0)
            // Missing coordinates default to 0.0, so an entry is dropped when either coordinate is
            // exactly zero. For example, lat 34.68 with no lng is skipped.
            if (lat == 0.0 || lng == 0.0) continue
            output += DriverLocation(item.optString("id"), LatLng(lat, lng), item.optDouble("bearing", 0.0).toFloat(), item.optDouble("speed", 0.0).toFloat(), item.optString("updated_at"))
        }
        return output
    }
    suspend fun bookingConfig(): BookingConfig {
        val payload = http.get("app-api.php?action=booking-config")
        val optionArray = payload.optJSONArray("vehicle_options") ?: JSONArray()
        val options = mutableListOf<VehicleOption>()
        for (i in 0 until optionArray.length()) {
            val item = optionArray.optJSONObject(i) ?: continue
            // The type is always left empty for these options, and capacity falls back to 4 when
            // absent.
            options += VehicleOption(
                id = item.optString("id"), type = "", title = item.optString("title"),
                value = item.optString("value"), descriptor = item.optString("descriptor"),
                subtitle = item.optString("subtitle"), image = item.optString("image"),
                capacity = item.optInt("capacity", 4)
            )
        }
        val classArray = payload.optJSONArray("class_options") ?: JSONArray()
        val classes = mutableListOf<RideClassOption>()
        for (i in 0 until classArray.length()) {
            val item = classArray.optJSONObject(i) ?: continue
            classes += RideClassOption(
                id = item.optString("id"),
                name = item.optString("name"),
                description = item.optString("description"),
                badge = item.optString("badge"),
                minimumFare = item.optDouble("minimum_fare", 0.0),
                baseFare = item.optDouble("base_fare", 0.0),
                perKm = item.optDouble("per_km", 0.0)
            )
        }
        // paymentsEnabled defaults to true when the flag is missing, so payments stay on unless
        // the server turns them off.
        return BookingConfig(
            vehicles = strings(payload.optJSONArray("vehicles")),
            services = strings(payload.optJSONArray("services")),
            paymentMethods = strings(payload.optJSONArray("payment_methods")),
            paymentsEnabled = payload.optBoolean("payments_enabled", true),
            vehicleOptions = options,
            classOptions = classes
        )
    }
    /**
     * The coordinates go into the query through Double's toString, for example 34.7 becomes
     * "34.7". A reply without "place" throws.
     */
    suspend fun reverse(lat: Double, lng: Double): Place = parsePlace(http.get("reverse-geocode.php?lat=$lat&lng=$lng").getJSONObject("place"))
    suspend fun reportClientLocation(lat: Double, lng: Double, accuracy: Float = 0f, source: String = "booking_map") {
        http.postJson(
            "app-api.php?action=client-location",
            JSONObject().put("lat", lat).put("lng", lng).put("accuracy", accuracy).put("source", source)
        )
    }

    suspend fun autocomplete(q: String, token: String): List<PlaceSuggestion> {
        // The query and the session token are both URL-encoded, so spaces or ampersands in typed
        // text cannot break the query string.
        val suggestions = http.get("places-autocomplete.php?q=${enc(q)}&session_token=${enc(token)}").optJSONArray("suggestions") ?: JSONArray()
        val output = mutableListOf<PlaceSuggestion>()
        for (i in 0 until suggestions.length()) {
            val item = suggestions.optJSONObject(i) ?: continue
            val lat = item.optDouble("lat", 0.0); val lng = item.optDouble("lng", 0.0)
            // The suggestion's point is null whenever either coordinate is missing or zero. The
            // full Place with its point comes from placeDetails.
            output += PlaceSuggestion(item.optString("place_id"), item.optString("main_text"), item.optString("secondary_text"), item.optString("description"), if (lat == 0.0 || lng == 0.0) null else LatLng(lat, lng))
        }
        return output
    }
    suspend fun placeDetails(id: String): Place = parsePlace(http.get("place-details.php?place_id=${enc(id)}").getJSONObject("place"))
    /**
     * Shared by route and routeByCoordinates, so both request styles yield identical RouteQuote
     * objects from the reply.
     */
    private fun routeQuoteFromJson(j: JSONObject, a: Place, b: Place): RouteQuote {
        // The "quote" object is required, while quote_token is read from the outer reply and not
        // from inside it. A missing distance_km gives NaN from optDouble, and a missing duration
        // gives 0.
        val quote = j.getJSONObject("quote")
        val encoded = quote.optString("encoded_polyline")
        // Fall back to a straight line when the polyline has fewer than two points
        val route = decodePolyline(encoded).let { if (it.size <= 1) listOf(a.point, b.point) else it }
        return RouteQuote(
            quote.optDouble("distance_km"),
            quote.optInt("duration_minutes"),
            quote.optString("price"),
            encoded,
            route,
            j.optString("quote_token")
        )
    }
    suspend fun route(vehicle: String, a: Place, b: Place, serviceTier: String, vehicleType: String = ""): RouteQuote {
        // Sends both place ids and raw coordinates, along with the labels, tier, vehicle type and
        // channel.
        val payload = http.postJson("route-quote.php", JSONObject().put("channel", "mobile").put("service_tier", serviceTier).put("vehicle_type", vehicleType).put("vehicle", vehicle).put("pickup", a.label).put("destination", b.label).put("pickup_place_id", a.id).put("destination_place_id", b.id).put("pickup_lat", a.point.latitude).put("pickup_lng", a.point.longitude).put("destination_lat", b.point.latitude).put("destination_lng", b.point.longitude))
        return routeQuoteFromJson(payload, a, b)
    }
    /** Route quote requested via GET with labels and coordinates only (no place ids). */
    suspend fun routeByCoordinates(vehicle: String, a: Place, b: Place, serviceTier: String, vehicleType: String = ""): RouteQuote {
        // Coordinates use Locale.US and seven decimals, so the separator is always a dot whatever
        // the device locale. For example, 34.6786 becomes "34.6786000".
        val q = listOf(
            "channel" to "mobile",
            "service_tier" to serviceTier,
            "vehicle_type" to vehicleType,
            "vehicle" to vehicle,
            "pickup" to a.label,
            "destination" to b.label,
            "pickup_lat" to String.format(Locale.US, "%.7f", a.point.latitude),
            "pickup_lng" to String.format(Locale.US, "%.7f", a.point.longitude),
            "destination_lat" to String.format(Locale.US, "%.7f", b.point.latitude),
            "destination_lng" to String.format(Locale.US, "%.7f", b.point.longitude),
        )
        // Each key and value is encoded separately before being joined with "&", so labels
        // containing "&" or "=" stay intact.
        val path = "route-quote.php?" + q.joinToString("&") { enc(it.first) + "=" + enc(it.second) }
        val payload = http.get(path)
        return routeQuoteFromJson(payload, a, b)
    }
    /** Route quote with a generic vehicle picked from the vehicle type. */
    suspend fun routeDiscovery(a: Place, b: Place, taxiClass: String, vehicleType: String): RouteQuote {
        // For example, "minivan7" or "Family Minivan" maps to "any:minivan7", while "sedan" or an
        // empty type maps to "any:sedan4". taxiClass goes through as route's serviceTier.
        val vehicle = if (vehicleType.equals("minivan7", ignoreCase = true) || vehicleType.contains("Minivan", ignoreCase = true)) "any:minivan7" else "any:sedan4"
        return route(vehicle, a, b, taxiClass, vehicleType)
    }
    suspend fun availableVehicles(taxiClass: String, vehicleType: String, pickup: Place, timing: String = "now"): List<AvailableVehicle> {
        // Only the pickup point is sent, with no destination, and timing defaults to "now".
        val payload = http.postJson("app-api.php?action=available-vehicles", JSONObject()
            .put("vehicle_class", taxiClass)
            .put("vehicle_type", vehicleType)
            .put("pickup_lat", pickup.point.latitude)
            .put("pickup_lng", pickup.point.longitude)
            .put("timing", timing)
        )
        val array = payload.optJSONArray("vehicles") ?: JSONArray()
        val output = mutableListOf<AvailableVehicle>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // Absent fields fall back as follows: class "economy" and "Economy",
            // distanceToPickupKm -1.0, eta 0, ratings 0, online and live false.
            output += AvailableVehicle(
                value = item.optString("value"),
                driverId = item.optString("driver_id"),
                driverName = item.optString("driver_name"),
                driverPhone = item.optString("driver_phone"),
                driverImage = item.optString("driver_profile_image"),
                vehicleType = item.optString("vehicle_type"),
                vehicleTypeName = item.optString("vehicle_type_name"),
                vehicleClass = item.optString("vehicle_class", "economy"),
                vehicleClassName = item.optString("vehicle_class_name", "Economy"),
                name = item.optString("name"),
                make = item.optString("make"),
                model = item.optString("model"),
                year = item.optString("year"),
                color = item.optString("color"),
                plate = item.optString("plate"),
                description = item.optString("description"),
                image = item.optString("image"),
                minimumFare = item.optDouble("minimum_fare", 0.0),
                baseFare = item.optDouble("base_fare", 0.0),
                perKm = item.optDouble("per_km", 0.0),
                online = item.optBoolean("online", false),
                live = item.optBoolean("live", false),
                distanceToPickupKm = item.optDouble("distance_to_pickup_km", -1.0),
                etaMinutes = item.optInt("eta_minutes", 0),
                ratingAverage = item.optDouble("rating_average", 0.0),
                ratingCount = item.optInt("rating_count", 0)
            )
        }
        return output
    }
    suspend fun cancelBooking(reference: String) { http.postJson("app-api.php?action=booking-cancel", JSONObject().put("reference", reference)) }
    suspend fun createBooking(fields: Map<String, String>): String {
        // Every field is sent as a JSON string, and native_json is set after the copy, so it
        // overrides any caller-supplied value of that key.
        val payload = JSONObject(); fields.forEach { (k, v) -> payload.put(k, v) }; payload.put("native_json", "1")
        // Returns an empty string when the reply has no "reference".
        return try { http.postJson("app-api.php?action=booking-create", payload).optString("reference") } catch (e: ApiException) {
            // Only an ApiException whose message contains "Unknown app action" (case-insensitive)
            // triggers the form fallback. Any other error propagates unchanged.
            if (!e.message.orEmpty().contains("Unknown app action", true)) throw e
            // The fallback posts the same fields as a form to booking-handler.php. Map plus puts
            // native_json last, so "1" wins over a caller value here too.
            http.postForm("booking-handler.php", fields + mapOf("native_json" to "1")).optString("reference")
        }
    }
    suspend fun submitRating(reference: String, stars: Int, tripStars: Int, comment: String) {
        // Both the stars and the trip stars go out as JSON integers, and the comment is sent even
        // when empty.
        http.postJson("app-api.php?action=rating-submit", JSONObject().put("reference", reference).put("stars", stars).put("trip_stars", tripStars).put("comment", comment))
    }
    suspend fun markNotification(id: String) { http.postJson("app-api.php?action=mark-notification", JSONObject().put("id", id)) }
    suspend fun setNotifications(enabled: Boolean) { http.postJson("app-api.php?action=notification-preference", JSONObject().put("enabled", enabled)) }
    suspend fun updateProfile(name: String, email: String, phone: String) { http.postJson("app-api.php?action=profile-update", JSONObject().put("name", name).put("email", email).put("phone", phone)) }

    /** Uploads the profile photo and returns the stored image reference. */
    suspend fun saveProfileImage(dataUrl: String): String {
        val p = http.postJson("app-api.php?action=profile-image-save", JSONObject().put("data_url", dataUrl))
        // Returns an empty string when the reply omits "profile_image".
        return p.optString("profile_image")
    }
    suspend fun deleteProfileImage() { http.postJson("app-api.php?action=profile-image-delete", JSONObject()) }

    suspend fun supportSync(): SupportThread = parseSupport(http.get("app-api.php?action=support-sync").optJSONObject("support"))
    suspend fun supportSend(message: String, attachmentData: String = "", attachmentName: String = ""): SupportThread =
        parseSupport(http.postJson("app-api.php?action=support-send", JSONObject().put("message", message).put("attachment_data", attachmentData).put("attachment_name", attachmentName)).optJSONObject("support"))
    suspend fun reportDriver(reference: String, mode: String, description: String, attachmentData: String = "", attachmentName: String = "") {
        // Same attachment convention as supportSend, but nothing from the reply is returned.
        http.postJson("app-api.php?action=driver-report", JSONObject().put("reference", reference).put("mode", mode).put("description", description).put("attachment_data", attachmentData).put("attachment_name", attachmentName))
    }
    suspend fun sendChat(reference: String, message: String) { http.postJson("app-api.php?action=chat-send", JSONObject().put("reference", reference).put("message", message)) }

    /** Registers this device's push token with the server. */
    suspend fun registerDeviceToken(token: String) {
        // The platform is fixed to "android", so the server can tell this token's type without
        // asking the caller.
        http.postJson("app-api.php?action=device-token", JSONObject().put("token", token).put("platform", "android"))
    }

    /**
     * Delegates to SessionHttpClient's encoder, so every query value here uses the same encoding.
     */
    private fun enc(v: String) = SessionHttpClient.enc(v)
}
