/*
 * Turns notifications on or off, then refreshes view model state.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.setNotificationsAndRefresh(enabled: Boolean) {
    api.setNotifications(enabled)
    refresh()
}
