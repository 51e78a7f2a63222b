/*
 * Sends a chat message for a booking, then refreshes view model state.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.sendChatAndRefresh(bookingRef: String, message: String) {
    api.sendChat(bookingRef, message)
    refresh()
}
