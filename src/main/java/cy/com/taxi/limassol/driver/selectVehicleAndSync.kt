/*
 * Switches the active vehicle and taxi class, applies a fresh sync result, then sets a
 * confirmation message.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.selectVehicleAndSync(vehicleId: String, taxiClass: String, taxiType: String) {
    api.selectVehicle(vehicleId, taxiClass, taxiType)
    apply(api.sync())
    message = "Active vehicle and Taxi Class changed."
}
