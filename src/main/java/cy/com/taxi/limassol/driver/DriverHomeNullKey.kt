/*
 * Key function that returns null for every item, whatever it is.
 */
package cy.com.taxi.limassol.driver

object DriverHomeNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
