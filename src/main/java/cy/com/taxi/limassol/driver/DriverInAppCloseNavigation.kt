/*
 * Turns the view model's navigation close into a no-argument callback.
 */
package cy.com.taxi.limassol.driver

internal class DriverInAppCloseNavigation(private val viewModel: DriverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeNavigation()
    }
}
