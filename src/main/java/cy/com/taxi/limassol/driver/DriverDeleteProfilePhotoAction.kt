/*
 * Turns the view model's profile photo deletion into a no-argument callback.
 */
package cy.com.taxi.limassol.driver

internal class DriverDeleteProfilePhotoAction(private val viewModel: DriverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteProfilePhoto()
    }
}
