/*
 * Registers a passkey in three steps. Options are fetched using the app's signing-certificate
 * hash. The device creates a credential from them, and the server then finishes registration with
 * the label. Finally the passkey list is reloaded.
 */
package cy.com.taxi.limassol.driver

import android.app.Activity
import android.app.Application

import cy.com.taxi.limassol.shared.TaxiPasskeys
import cy.com.taxi.limassol.shared.androidSigningCertificateSha256

suspend fun DriverViewModel.createPasskeyAction(activity: Activity, label: String) {
    val certificateSha256 = androidSigningCertificateSha256(getApplication<Application>())
    val challenge = api.passkeyRegisterOptions(certificateSha256)
    val credential = TaxiPasskeys(activity).create(challenge.requestJson)
    api.passkeyRegisterFinish(
        challenge.requestId,
        credential,
        label,
    )
    passkeys = api.passkeys()
    message = "Passkey created on this device."
}
