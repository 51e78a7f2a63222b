/*
 * Declines the booking on the server, then refreshes the view model state.
 */
package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.Booking

suspend fun DriverViewModel.declineBooking(b: Booking) { api.decline(b.reference); refresh() }
