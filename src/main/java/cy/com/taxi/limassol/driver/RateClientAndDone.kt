/*
 * Saves a client rating, refreshes, clears the matching rating prompt, shows a confirmation, then
 * calls onDone.
 */
package cy.com.taxi.limassol.driver

internal suspend fun DriverViewModel.rateClientAndDone(
    ref: String,
    stars: Int,
    comment: String,
    onDone: () -> Unit,
) {
    api.rateClient(ref, stars, comment)
    refresh()
    // A prompt for a different booking stays in place.
    if (ratingPrompt?.reference == ref) ratingPrompt = null
    message = "Client rating saved."
    onDone()
}
