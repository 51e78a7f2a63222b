/*
 * Turns a picked image URI into an uploaded profile photo, then refreshes state and sets a
 * confirmation message.
 */
package cy.com.taxi.limassol.driver

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import cy.com.taxi.limassol.shared.ApiException
import java.io.ByteArrayOutputStream

internal suspend fun DriverViewModel.saveProfilePhotoFrom(uri: Uri) {
    // Re-encode the picked image as JPEG and upload it as a base64 data URL.
    val sourceBytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        val bitmap = BitmapFactory.decodeStream(stream) ?: throw ApiException("Unable to read that image.")
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)
            output.toByteArray()
        }
    } ?: throw ApiException("Unable to read that image.")
    // NO_WRAP keeps the base64 text free of line breaks inside the data URL.
    val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(sourceBytes, Base64.NO_WRAP)
    api.saveProfileImage(dataUrl)
    refresh()
    message = "Profile picture updated."
}
