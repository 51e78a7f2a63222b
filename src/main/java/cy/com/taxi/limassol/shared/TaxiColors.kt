/*
 * Shared colours for Compose screens, with the card outline returned from a composable function.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TaxiOrangeSoft = Color(0xFFFFE8B3)
val TaxiSurface = Color(0xFFF4F4F6)
val taxiCard = Color(0xFFFFFFFF)

/** The thin card outline. */
@Composable
fun taxiGlassLine() = Color(0x33000000)
