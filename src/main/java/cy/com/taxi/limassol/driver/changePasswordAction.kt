/*
 * Changes the password on the server. onDone runs only if that call returns without throwing.
 */
package cy.com.taxi.limassol.driver

suspend fun DriverViewModel.changePasswordAction(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    onDone: () -> Unit
) {
    api.changePassword(currentPassword, newPassword, confirmPassword)
    message = "Password changed successfully."
    onDone()
}
