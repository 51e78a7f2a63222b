package cy.com.taxi.limassol.shared

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import java.security.MessageDigest

/** Passkey sign-in and creation through the device's credential provider. */
class TaxiPasskeys(private val activity: Activity) {
    private val manager = CredentialManager.create(activity)

    /** Returns the authentication response JSON for the server's request JSON. */
    suspend fun signIn(requestJson: String): String {
        val credential = manager.getCredential(activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))).credential
        return (credential as? PublicKeyCredential)?.authenticationResponseJson ?: throw ApiException("No passkey was returned.")
    }

    /** Returns the registration response JSON for the server's request JSON. */
    suspend fun create(requestJson: String): String =
        (manager.createCredential(activity, CreatePublicKeyCredentialRequest(requestJson)) as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
            ?: throw ApiException("No passkey was created.")
}

/** SHA-256 of the app's signing certificate as colon-separated hex, or "" when it cannot be read. */
fun androidSigningCertificateSha256(context: Context): String = runCatching {
    val signature = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners.first()
    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString(":") { "%02X".format(it) }
}.getOrDefault("")
