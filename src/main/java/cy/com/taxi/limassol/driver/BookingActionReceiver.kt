/*
 * Handles the Accept and Decline taps from a booking request notification and reports how each one
 * turned out. It reads the booking reference and the upcoming flag, removes the request
 * notification, then calls goAsync so the network work can finish on an IO coroutine after
 * onReceive returns. An accept calls the API and updates the "active_ref" preference; a decline
 * sends a fixed reason. Every outcome, including a failure, ends in
 * DriverBookingNotification.showResult, and the pending result is finished in finally.
 */
package cy.com.taxi.limassol.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.DriverApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BookingActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra becomes an empty string, so both an absent and a whitespace-only
        // reference end here without any effect.
        val reference = intent.getStringExtra(EXTRA_REFERENCE).orEmpty().trim()
        if (reference.isBlank()) return
        val future = intent.getBooleanExtra(EXTRA_FUTURE, false)
        val accept = intent.action == ACTION_ACCEPT
        val decline = intent.action == ACTION_DECLINE
        // Any other action returns before cancel, so the request notification stays visible.
        if (!accept && !decline) return

        // The request is dismissed before the network call, so it disappears even if the call
        // fails; a failure then shows as a separate result notification.
        DriverBookingNotification.cancel(context, reference)
        // goAsync keeps the broadcast alive past onReceive; the finally block makes every path
        // reach finish().
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val api = DriverApi(appContext, "https://dispatch.example/")
                if (accept) {
                    api.accept(reference)
                    val prefs = appContext.getSharedPreferences("driver", Context.MODE_PRIVATE)
                    // An upcoming accept does not become the active ride and clears active_ref
                    // only if it already held this reference; an immediate accept becomes active
                    // and drops any navigation_ref.
                    if (future) {
                        if (prefs.getString("active_ref", null) == reference) {
                            prefs.edit().remove("active_ref").apply()
                        }
                    } else {
                        prefs.edit().putString("active_ref", reference).remove("navigation_ref").apply()
                        // Wrapped so a location refresh failure cannot turn a successful accept
                        // into an error result.
                        runCatching { DriverLocationService.refreshNow(appContext) }
                    }
                    DriverBookingNotification.showResult(appContext, reference, accepted = true, future = future)
                } else {
                    api.decline(reference, "Declined from background booking popout")
                    DriverBookingNotification.showResult(appContext, reference, accepted = false, future = future)
                }
            } catch (e: Throwable) {
                // An ApiException shows its own message, or a default if that is blank; any other
                // Throwable gets the generic contact-failure text.
                val message = if (e is ApiException) e.message.orEmpty().ifBlank { "The booking may no longer be available." } else {
                    "Unable to contact Example Cabs. Tap the notification and try again in the Driver App."
                }
                DriverBookingNotification.showResult(appContext, reference, accepted = accept, future = future, error = message)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_ACCEPT = "cy.com.taxi.limassol.driver.action.ACCEPT_BOOKING"
        const val ACTION_DECLINE = "cy.com.taxi.limassol.driver.action.DECLINE_BOOKING"
        const val EXTRA_REFERENCE = "booking_reference"
        const val EXTRA_FUTURE = "booking_future"
    }
}
