/*
 * Sends JSON requests over HttpURLConnection and keeps one named session cookie in the
 * taxi_session preferences. get, postJson and postForm all go through request. request runs on the
 * IO dispatcher, attaches the stored cookie and posts a body when one is given. It then stores any
 * fresh value of that cookie from Set-Cookie and returns the parsed response object. A status of
 * 400 or more, a body that is not a JSON object, or ok set to false raises ApiException.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JSON over HTTP with one session cookie, kept in the app's preferences so a signed-in session
 * survives a restart. The system property taxi.baseUrl, when set, replaces the given base URL.
 */
class SessionHttpClient(context: Context, baseUrl: String, private val userAgent: String, private val cookieName: String) {
    private val base = (System.getProperty("taxi.baseUrl") ?: baseUrl).trimEnd('/') + "/"
    private val prefs = context.getSharedPreferences("taxi_session", Context.MODE_PRIVATE)

    suspend fun get(path: String) = request(path, null, null)
    suspend fun postJson(path: String, body: JSONObject) = request(path, "application/json", body.toString())
    suspend fun postForm(path: String, fields: Map<String, String>) =
        request(path, "application/x-www-form-urlencoded", fields.entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) })
    fun clearCookie() = prefs.edit { remove(cookieName) }

    private suspend fun request(path: String, contentType: String?, body: String?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Accept", "application/json")
            // Only the value is stored, so the header is rebuilt as name=value.
            prefs.getString(cookieName, null)?.let { connection.setRequestProperty("Cookie", "$cookieName=$it") }
            // A null body means GET. An empty string still POSTs.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "$contentType; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Header names are case-insensitive: servers may send "Set-cookie" or "set-cookie".
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().map { it.substringBefore(';') }
                .firstOrNull { it.startsWith("$cookieName=") }?.let { prefs.edit { putString(cookieName, it.substringAfter('=')) } }
            // Error statuses are read from errorStream. A missing stream gives an empty text,
            // which then fails to parse.
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // An HTTP error or ok=false becomes an ApiException with the server's own text.
            if (code >= 400 || json == null || !json.optBoolean("ok", true)) {
                // The message is the error field, then message, then a generic text. For example,
                // a 502 with an HTML body gives "Server error (502)."
                throw ApiException(json?.optString("error").orEmpty().ifBlank { json?.optString("message").orEmpty() }.ifBlank { "Server error ($code)." })
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
