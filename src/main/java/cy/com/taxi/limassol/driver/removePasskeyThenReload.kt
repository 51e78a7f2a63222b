package cy.com.taxi.limassol.driver

/**
 * Refetches the whole list after removal instead of editing the local copy.
 */
private suspend fun DriverViewModel.removePasskeyThenReload(id: String) {
    api.removePasskey(id)
    setPasskeys(api.passkeys())
}
