/*
 * Deletes a passkey by id, then refetches and stores the full passkeys list.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.removePasskeyThenReload(id: String) {
    api.removePasskey(id)
    passkeys = api.passkeys()
}
