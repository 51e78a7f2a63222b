/*
 * Looks up the booking at a list index and returns its key.
 */
package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.Booking

class DriverRidesKey(private val items: List<Booking>, private val key: (Booking) -> Any?) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
