// Stands in for the device's passkey provider behind androidx.credentials' CredentialManager (a Robolectric shadow of CredentialManagerImpl).
package cy.com.taxi.limassol.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.*
import androidx.credentials.exceptions.*
import cy.com.taxi.limassol.stubs.DispatchServer.Companion.b64
import cy.com.taxi.limassol.stubs.DispatchServer.Companion.ok
import java.util.concurrent.Executor
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.*

/** Credentials created on this device ({id, rp, user}); signatures are placeholders. */
object FakePasskeys {
    val credentials by Device { mutableListOf<JSONObject>() }
    fun create(requestJson: String): String {
        val request = JSONObject(requestJson); val id = b64(Random.nextBytes(16))
        credentials += ok("id" to id, "rp" to request.getJSONObject("rp")["id"], "user" to request.getJSONObject("user")["id"])
        // The attestation object is the bytes of "none", not the CBOR map WebAuthn defines.
        return response(id, request, "webauthn.create", "attestationObject" to b64("none".toByteArray()), "transports" to JSONArray(listOf("internal")))
    }
    /** The assertion of the newest credential for the request's relying party, or null when there is none. */
    fun assert(requestJson: String): String? {
        val request = JSONObject(requestJson); val credential = credentials.lastOrNull { it["rp"] == request.optString("rpId") } ?: return null
        return response(credential.getString("id"), request, "webauthn.get", "authenticatorData" to b64(ByteArray(37)), "signature" to b64(Random.nextBytes(64)), "userHandle" to credential["user"])
    }
    private fun response(id: String, request: JSONObject, type: String, vararg fields: Pair<String, Any>) = ok("id" to id, "rawId" to id, "type" to "public-key",
        "authenticatorAttachment" to "platform", "clientExtensionResults" to JSONObject(), "response" to ok("clientDataJSON" to
            b64(ok("type" to type, "challenge" to request["challenge"], "origin" to "android:apk-key-hash:stub").toString().toByteArray()), *fields)).toString()
}

@Implements(CredentialManagerImpl::class)
class ShadowCredentialManagerImpl {
    /**
     * Unlike CredentialManager, this ignores the cancellation signal and shows no prompt, and any
     * request that is not a public-key one fails its cast.
     */
    @Implementation fun createCredentialAsync(context: Context, request: CreateCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        val json = FakePasskeys.create((request as CreatePublicKeyCredentialRequest).requestJson)
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json)) }
    }
    @Implementation fun getCredentialAsync(context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        // Only the first option is read, whereas CredentialManager considers every option in the
        // request, password options included.
        val json = FakePasskeys.assert((request.credentialOptions.first() as GetPublicKeyCredentialOption).requestJson)
        executor.execute { if (json == null) callback.onError(NoCredentialException("No passkey on this device.")) else callback.onResult(GetCredentialResponse(PublicKeyCredential(json))) }
    }
}
