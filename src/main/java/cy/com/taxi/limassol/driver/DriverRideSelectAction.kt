/*
 * Callback that marks its booking as the selected ride by writing it into shared state.
 */
package cy.com.taxi.limassol.driver

import androidx.compose.runtime.MutableState

import cy.com.taxi.limassol.shared.Booking

internal class DriverRideSelectAction(private val selected: MutableState<Booking?>, private val booking: Booking) : () -> Unit {
    override fun invoke() {
        selected.value = booking
    }
}
