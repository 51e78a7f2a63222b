/*
 * Deletes an expense by id and keeps the list the server returns.
 */
package cy.com.taxi.limassol.driver

suspend fun DriverViewModel.deleteExpenseAction(id: String) {
    expenses = api.deleteExpense(id); message = "Expense deleted."
}
