/*
 * Looks up the booking at a list index and returns its content type.
 */
package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.Booking

class DriverRidesContentType(private val items: List<Booking>, private val contentType: (Booking) -> Any?) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
