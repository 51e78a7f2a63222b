/*
 * Draws one ride of the earnings list. It fetches the booking by index and passes the gross fare,
 * commission and net amount to the card content inside a rounded, bordered surface.
 */
package cy.com.taxi.limassol.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.taxiCard
import cy.com.taxi.limassol.shared.taxiGlassLine

// Earnings list row: shows the net payout when one is known, otherwise the gross fare.
class DriverEarningsItem(private val items: List<Booking>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // Indexes items directly, so an index past its end throws.
        val ride = items[itemIndex]
        val grossAmount = driverFareValue(ride)
        val commissionAmount = ride.commissionAmount
        // For example, netPayout 0.0 with commission 0.0 shows the gross fare, but commission 3.0
        // with netPayout 0.0 shows 0.0 rather than the gross.
        val netAmount = if (ride.netPayout > 0.0 || commissionAmount > 0.0) ride.netPayout else grossAmount
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = taxiCard,
            border = BorderStroke(1.dp, taxiGlassLine()),
        ) {
            DriverEarningsCardContent(
                ride = ride,
                grossAmount = grossAmount,
                netAmount = netAmount,
                commissionAmount = commissionAmount,
            )
        }
    }
}
