package cy.com.taxi.limassol.shared

import android.content.Context
import org.json.JSONObject

data class DriverUser(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val profileImage: String,
    val online: Boolean,
    val notificationsEnabled: Boolean,
    val vehicleId: String,
    val vehicleClass: String,
    val vehicleType: String,
)
data class DriverExpense(val id: String, val amount: Double, val reason: String, val description: String)
data class DriverWithdrawal(val id: String, val amount: Double, val note: String, val status: String)
data class DriverRegistrationResult(val active: Boolean, val message: String)
data class DriverSync(
    val driver: DriverUser,
    val settings: AppSettings,
    val bookings: List<Booking>,
    val notifications: List<Notice>,
    val support: SupportThread,
    val expenses: List<DriverExpense>,
    val withdrawals: List<DriverWithdrawal>,
)

/** The driver app's client of the dispatch server, on the same session client as ClientApi. */
class DriverApi(context: Context, baseUrl: String) {
    private val http = SessionHttpClient(context, baseUrl, "RideAppDriverAndroid/97.1", "ltc_driver_app_session")
    private suspend fun post(action: String, body: JSONObject = JSONObject()) = http.postJson("driver-api.php?action=$action", body)
    private fun ref(reference: String) = JSONObject().put("reference", reference)

    suspend fun config(): AppSettings = parseSettings(http.get("driver-api.php?action=config").optJSONObject("settings"))
    suspend fun sync(): DriverSync {
        val p = http.get("driver-api.php?action=sync")
        return DriverSync(parseDriver(p.getJSONObject("driver")), parseSettings(p.optJSONObject("settings")), bookings(p.optJSONArray("bookings")), notices(p.optJSONArray("notifications")), parseSupport(p.optJSONObject("support")), expenses(p), withdrawals(p))
    }
    suspend fun login(identifier: String, password: String) { post("login", JSONObject().put("identifier", identifier).put("password", password)) }
    suspend fun register(name: String, email: String, phone: String, password: String, vehicle: String, plate: String): DriverRegistrationResult =
        post("register", JSONObject().put("name", name).put("email", email).put("phone", phone).put("password", password).put("vehicle", vehicle).put("plate", plate))
            .let { DriverRegistrationResult(it.optBoolean("active"), it.optString("message")) }
    suspend fun passkeyLoginOptions() = credentialRequest(post("passkey-login-options"))
    suspend fun passkeyLoginFinish(requestId: String, credential: String) { post("passkey-login-finish", JSONObject().put("request_id", requestId).put("response_json", credential)) }
    suspend fun passkeyRegisterOptions(certificateSha256: String) = credentialRequest(post("passkey-register-options", JSONObject().put("android_cert_sha256", certificateSha256)))
    suspend fun passkeyRegisterFinish(requestId: String, credential: String, label: String) {
        post("passkey-register-finish", JSONObject().put("request_id", requestId).put("response_json", credential).put("label", label))
    }
    suspend fun passkeys() = parsePasskeys(http.get("driver-api.php?action=passkeys").optJSONArray("passkeys"))
    suspend fun removePasskey(id: String) { post("passkey-remove", JSONObject().put("id", id)) }
    suspend fun changePassword(current: String, new: String, confirm: String) {
        post("password-change", JSONObject().put("current_password", current).put("new_password", new).put("confirm_password", confirm))
    }
    suspend fun forgotPasswordStart(identifier: String) =
        post("forgot-password-start", JSONObject().put("identifier", identifier)).let { PasswordResetRequest(it.optString("request_id"), it.optString("message")) }
    /** The cookie is cleared even when the server call fails, so the local session always ends. */
    suspend fun logout() { try { post("logout") } finally { http.clearCookie() } }
    suspend fun availability(on: Boolean) { post("availability", JSONObject().put("online", on)) }
    suspend fun accept(reference: String) { post("accept", ref(reference)) }
    suspend fun decline(reference: String, reason: String = "") { post("decline", ref(reference).put("reason", reason)) }
    suspend fun startBooking(reference: String) { post("start", ref(reference)) }
    suspend fun unassign(reference: String, reason: String) { post("unassign", ref(reference).put("reason", reason)) }
    suspend fun progress(reference: String, status: String) { post("progress", ref(reference).put("status", status)) }
    suspend fun finish(reference: String, status: String) { post("finish", ref(reference).put("status", status)) }
    suspend fun rateClient(reference: String, stars: Int, comment: String) { post("rate-client", ref(reference).put("stars", stars).put("comment", comment)) }
    suspend fun sendChat(reference: String, message: String) { post("chat-send", ref(reference).put("message", message)) }
    suspend fun setNotifications(enabled: Boolean) { post("notification-preference", JSONObject().put("enabled", enabled)) }
    suspend fun updateProfile(name: String, email: String, phone: String) { post("profile-update", JSONObject().put("name", name).put("email", email).put("phone", phone)) }
    suspend fun saveProfileImage(dataUrl: String): String = post("profile-image-save", JSONObject().put("data_url", dataUrl)).optString("profile_image")
    suspend fun deleteProfileImage() { post("profile-image-delete") }
    suspend fun requestWithdraw(amount: Double, note: String) = withdrawals(post("withdraw-request", JSONObject().put("amount", amount).put("note", note)))
    suspend fun addExpense(amount: Double, reason: String, description: String) =
        expenses(post("expense-add", JSONObject().put("amount", amount).put("reason", reason).put("description", description)))
    suspend fun deleteExpense(id: String) = expenses(post("expense-delete", JSONObject().put("id", id)))
    suspend fun selectVehicle(vehicleId: String, vehicleClass: String, vehicleType: String) {
        post("vehicle-select", JSONObject().put("vehicle_id", vehicleId).put("vehicle_class", vehicleClass).put("vehicle_type", vehicleType))
    }
    suspend fun supportSync() = parseSupport(http.get("driver-api.php?action=support-sync").optJSONObject("support"))
    suspend fun supportSend(message: String, attachmentData: String, attachmentName: String) =
        parseSupport(post("support-send", JSONObject().put("message", message).put("attachment_data", attachmentData).put("attachment_name", attachmentName)).optJSONObject("support"))
    suspend fun registerDeviceToken(token: String) { post("device-token", JSONObject().put("token", token).put("platform", "android")) }
    suspend fun location(lat: Double, lng: Double, accuracy: Float, heading: Float, speed: Float, activeRef: String) {
        post("location", JSONObject().put("lat", lat).put("lng", lng).put("accuracy", accuracy.toDouble()).put("heading", heading.toDouble()).put("speed", speed.toDouble()).put("active_ref", activeRef))
    }

    private fun parseDriver(j: JSONObject) = DriverUser(
        j.optString("id"), j.optString("name"), j.optString("email"), j.optString("phone"), j.optString("profile_image"), j.optBoolean("online"),
        j.optBoolean("notifications_enabled", true), j.optString("vehicle_id"), j.optString("vehicle_class"), j.optString("vehicle_type"),
    )
    private fun expenses(p: JSONObject) = objects(p.optJSONArray("expenses")) { DriverExpense(it.optString("id"), it.optDouble("amount", 0.0), it.optString("reason"), it.optString("description")) }
    private fun withdrawals(p: JSONObject) = objects(p.optJSONArray("withdrawals")) { DriverWithdrawal(it.optString("id"), it.optDouble("amount", 0.0), it.optString("note"), it.optString("status")) }
}
