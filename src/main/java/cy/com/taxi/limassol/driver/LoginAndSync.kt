/*
 * Logs in by phone and password, applies a fresh sync, then registers for push.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.loginAndSync(phone: String, password: String) {
    api.login(phone, password)
    apply(api.sync())
    registerPush()
}
