/*
 * Saves an expense and stores the expense list that the server returns.
 */
package cy.com.taxi.limassol.driver

suspend fun DriverViewModel.addExpenseAction(amount: Double, reason: String, description: String) {
    expenses = api.addExpense(amount, reason, description); message = "Expense saved."
}
