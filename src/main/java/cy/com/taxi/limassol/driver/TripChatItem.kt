/*
 * Renders one trip chat message as a full-width rounded card in a lazy list, picking the card
 * colour from the sender and handing the text layout to TripChatBubbleContent.
 */
package cy.com.taxi.limassol.driver

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cy.com.taxi.limassol.shared.ChatMessage
import cy.com.taxi.limassol.shared.TaxiOrangeSoft
import cy.com.taxi.limassol.shared.TaxiSurface

// Chat bubble for one trip message; messages sent by the driver get the orange tint.
@Composable
internal fun LazyItemScope.TripChatItem(items: List<ChatMessage>, index: Int) {
    // The index must be within the list, or this lookup throws.
    val message = items[index]

    // With 4dp above and below each card, two adjacent messages sit 8dp apart.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 4.dp)

    val shape = RoundedCornerShape(18.dp)

    // The comparison is exact and case-sensitive, so any other sender value, such as "Driver",
    // gets TaxiSurface.
    val color = if (message.senderType == "driver") TaxiOrangeSoft else TaxiSurface

    Surface(modifier = modifier, shape = shape, color = color) {
        TripChatBubbleContent(message)
    }
}
