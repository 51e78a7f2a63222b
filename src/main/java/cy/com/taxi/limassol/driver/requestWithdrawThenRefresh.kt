/*
 * Submits a withdrawal, stores the returned withdrawals list, refreshes, sets a confirmation
 * message, then calls onDone.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.requestWithdrawThenRefresh(
    amount: Double,
    note: String,
    onDone: () -> Unit,
) {
    withdrawals = api.requestWithdraw(amount, note)
    refresh()
    message = "Withdrawal request sent to System Manager for review."
    onDone()
}
