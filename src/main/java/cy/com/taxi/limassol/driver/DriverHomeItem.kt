/*
 * Draws a ride request card for the booking at a lazy list index, together with the driver view
 * model.
 */
package cy.com.taxi.limassol.driver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cy.com.taxi.limassol.shared.Booking

class DriverHomeItem(private val items: List<Booking>, private val vm: DriverViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val ride = items[itemIndex]
        RideRequestCard(vm, ride)
    }
}
