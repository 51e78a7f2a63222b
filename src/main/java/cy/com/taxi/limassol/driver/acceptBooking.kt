/*
 * Accepts the booking on the server first, so a failed call leaves the saved references alone. It
 * then clears the saved active and navigation references and the in-memory one, and refreshes.
 */
package cy.com.taxi.limassol.driver

import android.app.Application
import android.content.Context

import cy.com.taxi.limassol.shared.Booking

suspend fun DriverViewModel.acceptBooking(b: Booking) {
    api.accept(b.reference)
    getApplication<Application>().getSharedPreferences("driver", Context.MODE_PRIVATE).edit().remove("active_ref").remove("navigation_ref").apply()
    navigationReference = null
    refresh()
    message = "Booking accepted. Open Rides and press Start Booking when you are ready to execute it."
}
