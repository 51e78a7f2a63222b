/*
 * Completes a booking on the server, clears its saved references and local navigation, refreshes,
 * then may queue a client rating prompt.
 */
package cy.com.taxi.limassol.driver

import android.content.Context
import cy.com.taxi.limassol.shared.Booking

internal suspend fun DriverViewModel.finishBooking(b: Booking) {
    api.finish(b.reference, "completed")
    application.getSharedPreferences("driver", Context.MODE_PRIVATE).edit()
        .remove("active_ref").remove("navigation_ref").apply()
    if (navigationReference == b.reference) navigationReference = null
    refresh()
    if (settings.driverClientRatingsEnabled) {
        // The prompt holds a copy marked completed, and b itself stays unchanged.
        ratingPrompt = b.copy(status = "completed")
    }
}
