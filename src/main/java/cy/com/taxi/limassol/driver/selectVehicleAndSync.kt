package cy.com.taxi.limassol.driver

private suspend fun DriverViewModel.selectVehicleAndSync(vehicleId: String, taxiClass: String, taxiType: String) {
    api.selectVehicle(vehicleId, taxiClass, taxiType)
    // A full sync, not refresh, applies the state returned after the change.
    apply(api.sync())
    setMessage("Active vehicle and Taxi Class changed.")
}
