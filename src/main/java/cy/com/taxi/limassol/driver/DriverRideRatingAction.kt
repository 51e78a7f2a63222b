/*
 * Callback that marks one booking as the ride to rate by storing it in shared state.
 */
package cy.com.taxi.limassol.driver

import androidx.compose.runtime.MutableState

import cy.com.taxi.limassol.shared.Booking

internal class DriverRideRatingAction(private val ratingRide: MutableState<Booking?>, private val booking: Booking) : () -> Unit {
    override fun invoke() {
        ratingRide.value = booking
    }
}
