/*
 * Same flow as accepting a booking, except that the in-memory navigation reference is cleared
 * before the saved ones.
 */
package cy.com.taxi.limassol.driver

import android.app.Application
import android.content.Context

import cy.com.taxi.limassol.shared.Booking

suspend fun DriverViewModel.acceptUpcomingBooking(b: Booking) {
    api.accept(b.reference)
    val preferences = getApplication<Application>().getSharedPreferences("driver", Context.MODE_PRIVATE)
    navigationReference = null
    // apply() writes in the background, so refresh() below may run before the removal reaches
    // disk.
    preferences.edit().remove("active_ref").remove("navigation_ref").apply()
    refresh()
    message = "Booking accepted. It is reserved in Rides → Upcoming until you press Start Booking."
}
