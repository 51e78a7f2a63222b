/*
 * A second no-argument callback that closes navigation through the view model.
 */
package cy.com.taxi.limassol.driver

internal class DriverInAppCloseNavigationAlt(private val viewModel: DriverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeNavigation()
    }
}
