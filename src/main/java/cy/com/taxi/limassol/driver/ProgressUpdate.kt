/*
 * Sends a booking's next status, triggers an immediate location update when location sharing is
 * enabled, then refreshes.
 */
package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.Booking

internal suspend fun DriverViewModel.progressUpdate(b: Booking, nextStatus: String) {
    api.progress(b.reference, nextStatus)
    if (settings.driverLocationEnabled) DriverLocationService.refreshNow(application)
    refresh()
}
