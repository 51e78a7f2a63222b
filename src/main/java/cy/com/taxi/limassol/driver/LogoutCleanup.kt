package cy.com.taxi.limassol.driver

import android.content.Context
import cy.com.taxi.limassol.shared.SupportThread

internal suspend fun DriverViewModel.logoutCleanup() {
    // Server logout comes first; if it throws, its error is still shown, but local state is
    // cleared and the location service stopped all the same.
    try {
        api.logout()
    } finally {
        driver = null
        bookings = emptyList()
        support = SupportThread()
        navigationReference = null
        application.getSharedPreferences("driver", Context.MODE_PRIVATE).edit()
            .remove("active_ref").remove("navigation_ref").apply()
        DriverLocationService.stop(application)
    }
}
