package cy.com.taxi.limassol.driver

import android.content.Context
import cy.com.taxi.limassol.shared.SupportThread

internal suspend fun DriverViewModel.logoutCleanup() {
    // Server logout comes first; if it throws, local state and the location service stay
    // untouched.
    api.logout()
    driver = null
    bookings = emptyList()
    support = SupportThread()
    navigationReference = null
    application.getSharedPreferences("driver", Context.MODE_PRIVATE).edit()
        .remove("active_ref").remove("navigation_ref").apply()
    DriverLocationService.stop(application)
}
