package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

class ApiException(message: String) : Exception(message)

data class AppSettings(
    val driverLocationEnabled: Boolean = true,
    val driverLocationIntervalSeconds: Int = 10,
    val liveSyncSeconds: Int = 15,
    val allowUserDarkMode: Boolean = false,
    val allowUserThemePreset: Boolean = false,
    val allowUserDensity: Boolean = false,
    val allowUserShapeStyle: Boolean = false,
    val allowUserSizeScale: Boolean = false,
    val helpCenterChatEnabled: Boolean = false,
    val driverClientRatingsEnabled: Boolean = false,
    val firebaseDriverAppId: String = "",
    val firebaseApiKey: String = "",
    val firebaseProjectId: String = "",
    val firebaseSenderId: String = "",
    val errorTexts: Map<String, String> = emptyMap(),
) {
    /** The server's text for an error key, or the fallback when it has none. */
    fun errorText(key: String, fallback: String) = errorTexts[key].orEmpty().ifBlank { fallback }
}

data class ClientUser(val id: String, val name: String, val email: String, val phone: String, val profileImage: String)
data class ClientLoginResult(val user: ClientUser, val verificationRequired: Boolean, val clientId: String, val email: String, val message: String)
data class RegistrationResult(val verificationRequired: Boolean, val clientId: String, val email: String, val message: String)
data class PasswordResetRequest(val requestId: String, val message: String)
data class CredentialRequest(val requestId: String, val requestJson: String)
data class PasskeyInfo(val id: String, val label: String, val createdAt: String)
data class ChatMessage(val senderType: String, val message: String, val createdAt: String)
data class Notice(val id: String, val title: String, val body: String, val source: String, val read: Boolean)
data class SupportThread(val status: String = "", val messages: List<ChatMessage> = emptyList())
data class Booking(
    val reference: String,
    val status: String,
    val pickup: String,
    val destination: String,
    val pickupDate: String,
    val pickupTime: String,
    val price: String,
    val clientName: String,
    val driverName: String,
    val acceptedByMe: Boolean,
    val driverStarted: Boolean,
    val final: Boolean,
    val commissionAmount: Double,
    val netPayout: Double,
    val chat: List<ChatMessage>,
)
data class ClientSync(val user: ClientUser, val settings: AppSettings, val bookings: List<Booking>, val notices: List<Notice>, val hub: ClientHub, val support: SupportThread)
data class SavedAddress(val id: String, val label: String, val address: String, val placeId: String, val lat: Double, val lng: Double, val isDefault: Boolean)
data class PaymentCard(val id: String, val nickname: String, val brand: String, val last4: String, val expMonth: Int, val expYear: Int, val isDefault: Boolean)
data class ClientHub(val addresses: List<SavedAddress> = emptyList(), val cards: List<PaymentCard> = emptyList(), val walletBalance: Double = 0.0, val identityStatus: String = "")
data class DriverLocation(val id: String, val point: LatLng, val bearing: Float, val speed: Float, val updatedAt: String)
data class VehicleOption(val id: String, val type: String, val title: String, val value: String, val descriptor: String, val subtitle: String, val image: String, val capacity: Int)
data class RideClassOption(val id: String, val name: String, val description: String, val badge: String, val minimumFare: Double, val baseFare: Double, val perKm: Double)
data class BookingConfig(val vehicles: List<String>, val services: List<String>, val paymentMethods: List<String>, val paymentsEnabled: Boolean, val vehicleOptions: List<VehicleOption>, val classOptions: List<RideClassOption>)
data class Place(val id: String, val label: String, val point: LatLng)
data class PlaceSuggestion(val placeId: String, val mainText: String, val secondaryText: String, val description: String, val point: LatLng?)
data class RouteQuote(val distanceKm: Double, val durationMinutes: Int, val price: String, val encodedPolyline: String, val route: List<LatLng>, val quoteToken: String)
data class AvailableVehicle(
    val value: String, val driverId: String, val driverName: String, val driverPhone: String, val driverImage: String,
    val vehicleType: String, val vehicleTypeName: String, val vehicleClass: String, val vehicleClassName: String,
    val name: String, val make: String, val model: String, val year: String, val color: String, val plate: String,
    val description: String, val image: String, val minimumFare: Double, val baseFare: Double, val perKm: Double,
    val online: Boolean, val live: Boolean, val distanceToPickupKm: Double, val etaMinutes: Int,
    val ratingAverage: Double, val ratingCount: Int,
)

/** The objects of an array, skipping anything that is not an object. */
internal fun <T> objects(array: JSONArray?, parse: (JSONObject) -> T): List<T> =
    (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it)?.let(parse) }

fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

fun parseSettings(j: JSONObject?): AppSettings {
    if (j == null) return AppSettings()
    val errors = j.optJSONObject("error_texts")
    val d = AppSettings()
    return AppSettings(
        j.optBoolean("driver_location_enabled", d.driverLocationEnabled),
        j.optInt("driver_location_interval_seconds", d.driverLocationIntervalSeconds),
        j.optInt("live_sync_seconds", d.liveSyncSeconds),
        j.optBoolean("allow_user_dark_mode"), j.optBoolean("allow_user_theme_preset"), j.optBoolean("allow_user_density"),
        j.optBoolean("allow_user_shape_style"), j.optBoolean("allow_user_size_scale"),
        j.optBoolean("help_center_chat_enabled"), j.optBoolean("driver_client_ratings_enabled"),
        j.optString("firebase_driver_app_id"), j.optString("firebase_api_key"), j.optString("firebase_project_id"), j.optString("firebase_sender_id"),
        errors?.keys()?.asSequence()?.associateWith { errors.optString(it) }.orEmpty(),
    )
}

fun parseClient(j: JSONObject) = ClientUser(j.optString("id"), j.optString("name"), j.optString("email"), j.optString("phone"), j.optString("profile_image"))

fun credentialRequest(j: JSONObject) = CredentialRequest(j.optString("request_id"), j.optString("request_json"))

fun parsePasskeys(array: JSONArray?) = objects(array) { PasskeyInfo(it.optString("id"), it.optString("label"), it.optString("created_at")) }

internal fun chat(array: JSONArray?) = objects(array) { ChatMessage(it.optString("sender_type"), it.optString("message"), it.optString("created_at")) }

fun bookings(array: JSONArray?) = objects(array) {
    Booking(
        it.optString("reference"), it.optString("status"), it.optString("pickup"), it.optString("destination"),
        it.optString("pickup_date"), it.optString("pickup_time"), it.optString("price"), it.optString("client_name"),
        it.optString("driver_name"), it.optBoolean("accepted_by_me"), it.optBoolean("driver_started"), it.optBoolean("final"),
        it.optDouble("commission_amount", 0.0), it.optDouble("net_payout", 0.0), chat(it.optJSONArray("chat")),
    )
}

fun notices(array: JSONArray?) = objects(array) { Notice(it.optString("id"), it.optString("title"), it.optString("body"), it.optString("source"), it.optBoolean("read")) }

fun parseSupport(j: JSONObject?) = if (j == null) SupportThread() else SupportThread(j.optString("status"), chat(j.optJSONArray("messages")))

fun parseHub(j: JSONObject?): ClientHub {
    if (j == null) return ClientHub()
    val addresses = objects(j.optJSONArray("addresses")) {
        SavedAddress(it.optString("id"), it.optString("label"), it.optString("address"), it.optString("place_id"), it.optDouble("lat", 0.0), it.optDouble("lng", 0.0), it.optBoolean("is_default"))
    }
    val cards = objects(j.optJSONArray("cards")) {
        PaymentCard(it.optString("id"), it.optString("nickname"), it.optString("brand"), it.optString("last4"), it.optInt("exp_month"), it.optInt("exp_year"), it.optBoolean("is_default"))
    }
    return ClientHub(addresses, cards, j.optDouble("wallet_balance", 0.0), j.optString("identity_status"))
}

fun parsePlace(j: JSONObject) = Place(j.optString("place_id"), j.optString("label"), LatLng(j.optDouble("lat", 0.0), j.optDouble("lng", 0.0)))

/** Decodes the encoded polyline format: zig-zag varints of 5-bit chunks offset by 63, at 1e-5 degrees. */
fun decodePolyline(encoded: String): List<LatLng> {
    val points = mutableListOf<LatLng>()
    var index = 0; var lat = 0; var lng = 0
    fun next(): Int {
        var result = 0; var shift = 0; var b: Int
        do { b = encoded[index++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20 && index < encoded.length)
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    while (index < encoded.length) {
        lat += next()
        if (index >= encoded.length) break
        lng += next()
        points += LatLng(lat / 1e5, lng / 1e5)
    }
    return points
}
