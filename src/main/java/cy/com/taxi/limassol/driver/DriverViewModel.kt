package cy.com.taxi.limassol.driver

import android.app.Application
import android.content.Context.MODE_PRIVATE
import com.google.android.gms.tasks.Task
import cy.com.taxi.limassol.shared.Booking
import kotlin.coroutines.resume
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
 * Going offline, or having location sharing disabled, always stops the location service; it runs
 * only while online with location enabled.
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

private suspend fun DriverViewModel.startBookingFlow(booking: Booking) {
    // The server call runs first, so if it throws, nothing is stored locally and no refresh
    // happens.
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

private suspend fun DriverViewModel.unassignUpcomingFlow(booking: Booking, reason: String, onDone: () -> Unit) {
    api.unassign(booking.reference, reason)
    val preferences = getApplication<Application>().getSharedPreferences("driver", MODE_PRIVATE)
    val activeReference = preferences.getString("active_ref", "")
    val tripNavigationReference = preferences.getString("navigation_ref", "")
    // Clear only the stored references that still point to this booking, so another booking's
    // saved state is left alone.
    preferences.edit().apply {
        if (activeReference == booking.reference) remove("active_ref")
        if (tripNavigationReference == booking.reference) remove("navigation_ref")
        apply()
    }
    if (navigationReference == booking.reference) navigationReference = null
    refresh()
    message = "Assignment released. The booking is now available to other online matching Drivers."
    // Called only after every earlier step succeeds; a failed unassign never reaches it.
    onDone()
}

private suspend fun DriverViewModel.updateProfileFlow(name: String, email: String, phone: String) {
    api.updateProfile(name, email, phone)
    refresh()
}
