/*
 * Starts a password reset and passes the API's returned request to onReady.
 */
package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.PasswordResetRequest

internal suspend fun DriverViewModel.requestPasswordResetStart(identifier: String, onReady: (PasswordResetRequest) -> Unit) {
    onReady(api.forgotPasswordStart(identifier))
}
