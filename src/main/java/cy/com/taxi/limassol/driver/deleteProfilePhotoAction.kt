/*
 * Removes the profile image on the server, then refreshes before confirming.
 */
package cy.com.taxi.limassol.driver

suspend fun DriverViewModel.deleteProfilePhotoAction() {
    api.deleteProfileImage(); refresh(); message = "Profile picture removed."
}
