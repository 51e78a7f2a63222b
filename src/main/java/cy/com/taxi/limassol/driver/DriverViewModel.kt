/*
 * Holds the driver app's Compose-observable state and turns UI actions into API calls. Most public
 * actions launch on viewModelScope and run a suspend flow inside busy, which drives the loading
 * flag and turns failures into error text. Many flows end with refresh, which fetches a DriverSync
 * and hands it to apply. apply is where server state replaces local lists, appearance overrides
 * the server no longer allows are reset, the "driver" preferences (active_ref, navigation_ref,
 * location interval) are kept in step with the started booking, location tracking is started or
 * stopped, and unseen notifications are posted. Startup loads config, sets up Firebase, syncs and
 * registers the push token in that order, while poll repeats a sync or a config load on a 5 to 60
 * second interval.
 */
package cy.com.taxi.limassol.driver

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.messaging
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.AppSettings
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.shared.DriverExpense
import cy.com.taxi.limassol.shared.DriverRegistrationResult
import cy.com.taxi.limassol.shared.DriverSync
import cy.com.taxi.limassol.shared.DriverUser
import cy.com.taxi.limassol.shared.DriverWithdrawal
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.NotificationHelper
import cy.com.taxi.limassol.shared.PasskeyInfo
import cy.com.taxi.limassol.shared.PasswordResetRequest
import cy.com.taxi.limassol.shared.SupportThread
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// Resolves with the task's token, or with an empty string when the task fails.
private suspend fun Task<String>.awaitToken(): String = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { token ->
        if (continuation.isActive) continuation.resume(token)
    }.addOnFailureListener {
        if (continuation.isActive) continuation.resume("")
    }
}

/**
 * Reports availability first, so a failing call leaves location tracking untouched. Tracking runs
 * only when going online with location enabled in settings; otherwise it is stopped. refresh
 * launches its own coroutine, so the surrounding busy block ends before the sync result arrives.
 */
private suspend fun DriverViewModel.setOnlineState(on: Boolean) {
    api.availability(on)
    if (on && settings.driverLocationEnabled) {
        DriverLocationService.start(getApplication<Application>(), true)
    } else {
        DriverLocationService.stop(getApplication<Application>())
    }
    refresh()
}

/**
 * The booking is stored as both active_ref and navigation_ref only after the server accepts the
 * start; if startBooking throws, busy catches it and nothing is stored. A later apply keeps
 * navigation_ref only while it still names the started, non-final booking.
 */
private suspend fun DriverViewModel.startBookingFlow(booking: Booking) {
    api.startBooking(booking.reference)
    getApplication<Application>()
        .getSharedPreferences("driver", MODE_PRIVATE)
        .edit()
        .putString("active_ref", booking.reference)
        .putString("navigation_ref", booking.reference)
        .apply()
    navigationReference = booking.reference
    if (settings.driverLocationEnabled) DriverLocationService.refreshNow(getApplication<Application>())
    refresh()
    message = "Booking started. Live trip controls are now available."
}

/**
 * Stored references are cleared only when they name this booking, so references to other bookings
 * stay. onDone runs only after the unassign call and the preference updates succeed, because an
 * exception goes straight to busy.
 */
private suspend fun DriverViewModel.unassignUpcomingFlow(booking: Booking, reason: String, onDone: () -> Unit) {
    api.unassign(booking.reference, reason)
    val preferences = getApplication<Application>().getSharedPreferences("driver", MODE_PRIVATE)
    val activeReference = preferences.getString("active_ref", "")
    val tripNavigationReference = preferences.getString("navigation_ref", "")
    preferences.edit().apply {
        if (activeReference == booking.reference) remove("active_ref")
        if (tripNavigationReference == booking.reference) remove("navigation_ref")
        apply()
    }
    if (navigationReference == booking.reference) navigationReference = null
    refresh()
    message = "Assignment released. The booking is now available to other online matching Drivers."
    onDone()
}

private suspend fun DriverViewModel.updateProfileFlow(name: String, email: String, phone: String) {
    api.updateProfile(name, email, phone)
    refresh()
}


/**
 * Most state fields have non-public setters, so outside code changes them only through the action
 * methods or through apply.
 */
class DriverViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = DriverApi(app, "https://dispatch.example/")
    internal val application: Application get() = getApplication()
    /**
     * Null while no driver is signed in; poll checks this to choose between a full sync and a
     * config-only reload.
     */
    var driver by mutableStateOf<DriverUser?>(null); internal set
    var settings by mutableStateOf(AppSettings()); private set
    var bookings by mutableStateOf<List<Booking>>(emptyList()); internal set
    var notices by mutableStateOf<List<Notice>>(emptyList()); private set
    var passkeys by mutableStateOf<List<PasskeyInfo>>(emptyList()); internal set
    var support by mutableStateOf(SupportThread()); internal set
    var expenses by mutableStateOf<List<DriverExpense>>(emptyList()); internal set
    private val appearancePrefs = app.getSharedPreferences("driver_appearance", Context.MODE_PRIVATE)
    /**
     * Each appearance override starts from its stored value, or "system" when none is stored. The
     * update functions store only an allowed value or "system".
     */
    var darkModeOverride by mutableStateOf(appearancePrefs.getString("dark_mode_override", "system") ?: "system"); private set
    var themePresetOverride by mutableStateOf(appearancePrefs.getString("theme_preset_override", "system") ?: "system"); private set
    var densityOverride by mutableStateOf(appearancePrefs.getString("density_override", "system") ?: "system"); private set
    var shapeStyleOverride by mutableStateOf(appearancePrefs.getString("shape_style_override", "system") ?: "system"); private set
    var sizeScaleOverride by mutableStateOf(appearancePrefs.getString("size_scale_override", "system") ?: "system"); private set
    var withdrawals by mutableStateOf<List<DriverWithdrawal>>(emptyList()); internal set
    var loading by mutableStateOf(true); private set
    var syncOnline by mutableStateOf(false); private set
    var lastSyncAt by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); internal set
    var ratingPrompt by mutableStateOf<Booking?>(null); internal set
    /**
     * Read from the same key that openNavigation writes, so an open navigation survives process
     * restarts until apply or closeNavigation clears it.
     */
    var navigationReference by mutableStateOf(app.getSharedPreferences("driver", Context.MODE_PRIVATE).getString("navigation_ref", null)); internal set
    private val noticePrefs = app.getSharedPreferences("driver_seen_notifications", Context.MODE_PRIVATE)
    /**
     * Ids of notifications already posted, loaded from preferences; apply adds to this set so the
     * same notice is not posted twice.
     */
    private val shown = (noticePrefs.getStringSet("ids", emptySet()) ?: emptySet()).toMutableSet()
    // Only a failed config load is reported as an error; a failed sync just marks the driver offline.
    init { viewModelScope.launch { try { settings = api.config(); ensureFirebase(); try { apply(api.sync()); ensureFirebase(); registerPush() } catch (_: Throwable) { syncOnline = false } } catch (exception: Throwable) { syncOnline = false; error = displayError(exception, "network") }; loading = false } }
    /**
     * Compares date strings lexicographically against today's date in the Europe/Nicosia zone,
     * which matches date order for the yyyy-MM-dd form. A blank or differently formatted
     * pickupDate gives false, and a pickup dated today also gives false.
     */
    internal fun isFuturePickup(booking: Booking) = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("Europe/Nicosia") }.format(Date()).let { today -> booking.pickupDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && booking.pickupDate > today }
    fun login(id:String,pw:String)=viewModelScope.launch{busy { loginAndSync(id, pw) }}
    fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        vehicle: String,
        plate: String,
        onResult: (DriverRegistrationResult) -> Unit
    ) = viewModelScope.launch {
        busy { registerFlow(name, email, phone, password, vehicle, plate, onResult) }
    }
    fun passkeyLogin(activity: Activity) = viewModelScope.launch {
        busy("passkey") { passkeyLoginFlow(activity) }
    }
    fun createPasskey(activity: Activity, label: String = "This device") = viewModelScope.launch {
        busy("passkey") { createPasskeyAction(activity, label) }
    }
    fun loadPasskeys() = viewModelScope.launch { try { passkeys = api.passkeys() } catch (_: Throwable) {} }
    fun removePasskey(id:String)=viewModelScope.launch{busy{removePasskeyThenReload(id)}}
    fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
        onDone: () -> Unit = {}
    ) = viewModelScope.launch {
        busy("password_change") {
            changePasswordAction(currentPassword, newPassword, confirmPassword, onDone)
        }
    }
    fun requestPasswordReset(identifier:String,onReady:(PasswordResetRequest)->Unit)=viewModelScope.launch{busy("password_reset"){requestPasswordResetStart(identifier,onReady)}}
    fun logout()=viewModelScope.launch{busy{logoutCleanup()}}
    /**
     * Loops until the job is cancelled. Signed in, it calls refresh, which returns without waiting
     * for the sync. Signed out, it reloads config and Firebase and ignores failures. The wait
     * clamps liveSyncSeconds, so 0 waits 5 seconds and 120 waits 60 seconds.
     */
    fun poll() = viewModelScope.launch { while(true){ if (driver != null) refresh() else try{settings=api.config();ensureFirebase()}catch(_:Throwable){}; delay(settings.liveSyncSeconds.coerceIn(5,60).toDuration(DurationUnit.SECONDS)) } }
    /**
     * A failed sync only clears syncOnline; no error text is shown.
     */
    fun refresh()=viewModelScope.launch{try{apply(api.sync())}catch(exception:Throwable){syncOnline=false}}
    fun setOnline(on:Boolean)=viewModelScope.launch{busy{setOnlineState(on)}}
    fun accept(b:Booking)=viewModelScope.launch{busy{acceptBooking(b)}}
    fun acceptUpcoming(booking:Booking)=viewModelScope.launch{busy{acceptUpcomingBooking(booking)}}
    fun startBooking(booking:Booking)=viewModelScope.launch{busy{startBookingFlow(booking)}}
    fun unassignUpcoming(booking:Booking,reason:String,onDone:()->Unit={})=viewModelScope.launch{busy{unassignUpcomingFlow(booking,reason,onDone)}}
    fun decline(b:Booking)=viewModelScope.launch{busy{declineBooking(b)}}
    fun progress(b:Booking,status:String)=viewModelScope.launch{busy{progressUpdate(b,status)}}
    fun finish(b:Booking)=viewModelScope.launch{busy{finishBooking(b)}}
    /**
     * Makes no API call. The next apply clears this reference unless it names the booking the
     * driver has started, so it lasts only for a started trip.
     */
    fun openNavigation(booking:Booking){
        navigationReference=booking.reference
        getApplication<Application>().getSharedPreferences("driver",Context.MODE_PRIVATE).edit { putString("navigation_ref",booking.reference) }
        if(settings.driverLocationEnabled) DriverLocationService.refreshNow(getApplication())
    }
    fun closeNavigation(){navigationReference=null;getApplication<Application>().getSharedPreferences("driver",Context.MODE_PRIVATE).edit { remove("navigation_ref") }}
    fun setNotifications(on:Boolean)=viewModelScope.launch{busy{setNotificationsAndRefresh(on)}}
    fun updateProfile(name:String,email:String,phone:String)=viewModelScope.launch{busy{updateProfileFlow(name,email,phone)}}
    fun saveProfilePhoto(uri:Uri)=viewModelScope.launch{busy{saveProfilePhotoFrom(uri)}}
    fun deleteProfilePhoto()=viewModelScope.launch{busy{deleteProfilePhotoAction()}}
    fun updateDarkModeOverride(mode: String) {
        // Any value the settings don't allow, or that isn't "light" or "dark", is stored as
        // "system". For example, "dark" while allowUserDarkMode is false stores "system".
        val safe = if (!settings.allowUserDarkMode || mode !in listOf("light", "dark")) "system" else mode
        darkModeOverride = safe
        appearancePrefs.edit { putString("dark_mode_override", safe) }
    }

    fun updateThemePresetOverride(preset: String) {
        val presets = setOf(
            "taxi_signature",
            "taxi_classic",
            "cyprus_sunset",
            "executive_gold",
            "coastal_blue",
            "graphite",
            "midnight_blue",
            "mediterranean_teal",
            "emerald_night",
            "royal_purple",
            "pearl_white",
            "neon_city"
        )
        // An unlisted preset name falls back to "system", the same as a disallowed override.
        val safe = if (!settings.allowUserThemePreset || preset !in presets) "system" else preset
        themePresetOverride = safe
        appearancePrefs.edit { putString("theme_preset_override", safe) }
    }

    fun updateDensityOverride(value: String) {
        val safe = if (!settings.allowUserDensity || value !in setOf("comfortable", "compact", "spacious")) "system" else value
        densityOverride = safe
        appearancePrefs.edit { putString("density_override", safe) }
    }

    fun updateShapeStyleOverride(value: String) {
        val safe = if (!settings.allowUserShapeStyle || value !in setOf("balanced", "curvy", "wavy", "capsule", "squircle")) "system" else value
        shapeStyleOverride = safe
        appearancePrefs.edit { putString("shape_style_override", safe) }
    }

    fun updateSizeScaleOverride(value: String) {
        val safe = if (!settings.allowUserSizeScale || value !in setOf("small", "standard", "large", "extra_large")) "system" else value
        sizeScaleOverride = safe
        appearancePrefs.edit { putString("size_scale_override", safe) }
    }
    /**
     * The amount and note are passed on without local checks; onDone is handed to the flow and is
     * not called here.
     */
    fun requestWithdraw(amount: Double, note: String, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy { requestWithdrawThenRefresh(amount, note, onDone) }
    }
    fun loadSupport()=viewModelScope.launch{
        // Does nothing when help-center chat is disabled in settings. Otherwise a failure is
        // reported with the "chat" error key.
        if(!settings.helpCenterChatEnabled)return@launch
        try{support=api.supportSync()}catch(exception:Throwable){error=displayError(exception,"chat")}
    }
    /**
     * Builds a data URI and a display name for an attachment. A null uri yields two empty strings.
     * The whole stream is read before the size check, so anything over 5,800,000 bytes is rejected
     * after it has been loaded. The MIME type defaults to image/jpeg. The name is the last path
     * segment, cut to 100 characters, or "proof" when the uri has no segment.
     */
    internal fun evidenceData(uri: Uri?): Pair<String, String> {
        if (uri == null) return "" to ""
        val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException("Unable to read attachment.")
        if (bytes.size > 5_800_000) throw ApiException("Attachment must be smaller than 6 MB.")
        val mime = getApplication<Application>().contentResolver.getType(uri) ?: "image/jpeg"
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) to
            (uri.lastPathSegment?.substringAfterLast('/')?.take(100) ?: "proof")
    }
    fun sendSupport(messageText: String, attachment: Uri? = null) = viewModelScope.launch {
        busy("chat") { sendSupportMessage(messageText, attachment) }
    }
    fun addExpense(amount: Double, reason: String, description: String) = viewModelScope.launch {
        busy { addExpenseAction(amount, reason, description) }
    }
    fun deleteExpense(id: String) = viewModelScope.launch {
        busy { deleteExpenseAction(id) }
    }
    fun selectVehicle(vehicleId: String, vehicleClass: String, vehicleType: String) = viewModelScope.launch {
        busy { selectVehicleAndSync(vehicleId, vehicleClass, vehicleType) }
    }
    fun sendChat(ref:String,msg:String)=viewModelScope.launch{busy("chat"){sendChatAndRefresh(ref,msg)}}
    fun rateClient(ref: String, stars: Int, comment: String, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy { rateClientAndDone(ref, stars, comment, onDone) }
    }
    fun dismissRatingPrompt() { ratingPrompt = null }
    fun clearError(){error=null};fun clearMessage(){message=null}
    /**
     * Runs on every successful sync and is the only place that sets syncOnline to true and updates
     * lastSyncAt.
     */
    internal fun apply(s: DriverSync) {
        syncOnline = true
        lastSyncAt = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        driver = s.driver
        settings = s.settings
        expenses = s.expenses
        withdrawals = s.withdrawals
        // An override is reset only when the server disallows it and it isn't already "system", so
        // a normal sync writes no appearance preferences.
        if (!settings.allowUserDarkMode && darkModeOverride != "system") updateDarkModeOverride("system")
        if (!settings.allowUserThemePreset && themePresetOverride != "system") updateThemePresetOverride("system")
        if (!settings.allowUserDensity && densityOverride != "system") updateDensityOverride("system")
        if (!settings.allowUserShapeStyle && shapeStyleOverride != "system") updateShapeStyleOverride("system")
        if (!settings.allowUserSizeScale && sizeScaleOverride != "system") updateSizeScaleOverride("system")
        bookings = s.bookings
        // The active booking is the first one this driver accepted and started that is not final;
        // with none, the value is an empty string.
        val activeReference = s.bookings.firstOrNull { it.acceptedByMe && it.driverStarted && !it.final }?.reference ?: ""
        val controlPreferences = getApplication<Application>().getSharedPreferences("driver", Context.MODE_PRIVATE)
        controlPreferences.edit {
            // The location interval is stored clamped to 5 to 60 seconds, so 2 becomes 5.
            // active_ref is removed whenever no booking is active.
            putInt("location_interval_seconds", s.settings.driverLocationIntervalSeconds.coerceIn(5, 60))
            if (activeReference.isNotBlank()) putString("active_ref", activeReference)
            else remove("active_ref")
        }
        // An open navigation is dropped when it doesn't match the active booking, including when
        // no booking is active.
        if (navigationReference != null && navigationReference != activeReference) {
            navigationReference = null
            controlPreferences.edit { remove("navigation_ref") }
        }
        notices = s.notifications
        support = s.support
        // Tracking follows the server's online flag on every sync, so it restarts after a process
        // restart and stops when the driver is reported offline.
        if (s.driver.online && s.settings.driverLocationEnabled) {
            DriverLocationService.start(getApplication(), false)
        } else {
            DriverLocationService.stop(getApplication())
        }
        // shown.add returns false for ids already in the set, so this keeps only unread notices
        // never posted before and records them at the same time.
        val new = s.notifications.filter { !it.read && shown.add(it.id) }
        // The set is written only when something new arrived, and only the last 500 ids in the
        // set's iteration order are persisted, while the in-memory set keeps every id.
        if (new.isNotEmpty()) noticePrefs.edit { putStringSet("ids", shown.toList().takeLast(500).toSet()) }
        new.forEach { NotificationHelper.show(getApplication(), it.title, it.body, it.source, it.id.hashCode()) }
    }
    /**
     * Does nothing unless all four Firebase settings are non-blank. An existing default app is
     * kept when its application id and project id match the settings; a change to only the API key
     * or sender id leaves it in place. Otherwise the old app is deleted and a new one is
     * initialized, and runCatching absorbs failures from both steps.
     */
    private fun ensureFirebase() {
        val appId = settings.firebaseDriverAppId
        if (appId.isBlank() || settings.firebaseApiKey.isBlank() || settings.firebaseProjectId.isBlank() || settings.firebaseSenderId.isBlank()) return
        val existing = runCatching { FirebaseApp.getInstance() }.getOrNull()
        if (existing != null && existing.options.applicationId == appId
            && existing.options.projectId == settings.firebaseProjectId
        ) return
        existing?.let { runCatching { it.delete() } }
        runCatching {
            FirebaseApp.initializeApp(
                getApplication(),
                FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(settings.firebaseApiKey)
                    .setProjectId(settings.firebaseProjectId)
                    .setGcmSenderId(settings.firebaseSenderId)
                    .build()
            )
        }
    }
    /**
     * Returns quietly when no default Firebase app exists or the token comes back empty. Any
     * failure while fetching or sending the token is ignored.
     */
    internal suspend fun registerPush() {
        if (runCatching { FirebaseApp.getInstance() }.isFailure) return
        try {
            val token = Firebase.messaging.token.awaitToken()
            if (token.isBlank()) return
            api.registerDeviceToken(token)
        } catch (_: Throwable) {
        }
    }
    /**
     * An ApiException with a message is shown as it is. Any other exception goes to
     * settings.errorText with the error key and a fallback: the exception's message, or a generic
     * sentence when the message is blank.
     */
    private fun displayError(exception: Throwable, errorKey: String = "generic"): String {
        val raw = exception.message.orEmpty()
        if (exception is ApiException && raw.isNotBlank()) return raw
        val fallback = raw.ifBlank { "Something went wrong. Please try again." }
        return settings.errorText(errorKey, fallback)
    }
    /**
     * Clearing error first means a new action hides the previous error. All busy calls share one
     * loading flag, so when two actions overlap the first one to finish clears it.
     */
    private suspend fun busy(errorKey: String = "generic", block: suspend () -> Unit) { loading = true; error = null; try { block() } catch (exception: Throwable) { error = displayError(exception, errorKey) } finally { loading = false } }
}
