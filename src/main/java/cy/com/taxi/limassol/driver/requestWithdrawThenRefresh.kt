package cy.com.taxi.limassol.driver

private suspend fun DriverViewModel.requestWithdrawThenRefresh(
    amount: Double,
    note: String,
    onDone: () -> Unit,
) {
    setWithdrawals(api.requestWithdraw(amount, note))
    refresh()
    setMessage("Withdrawal request sent to System Manager for review.")
    // onDone runs last, only after the request, refresh and message succeed.
    onDone()
}
