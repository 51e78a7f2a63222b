package cy.com.taxi.limassol.driver

import cy.com.taxi.limassol.shared.DriverRegistrationResult

internal suspend fun DriverViewModel.registerFlow(
    name: String,
    email: String,
    phone: String,
    password: String,
    vehicle: String,
    plate: String,
    onResult: (DriverRegistrationResult) -> Unit,
) {
    val result = api.register(name, email, phone, password, vehicle, plate)
    // Message and callback fire for every result, before any sync, whether or not the account is
    // active.
    message = result.message
    onResult(result)
    // Only an account that is already active gets synced and registered for push
    if (result.active) {
        apply(api.sync())
        registerPush()
    }
}
