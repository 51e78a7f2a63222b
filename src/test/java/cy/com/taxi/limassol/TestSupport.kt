package cy.com.taxi.limassol

import android.graphics.Bitmap
import android.os.Looper
import cy.com.taxi.limassol.stubs.DispatchServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Idles the main looper and sleeps 20 ms between checks until the condition holds or the time is up. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

/** Starts the dispatch-server stand-in on a free port and points the app's clients at it (taxi.baseUrl). */
fun startServer(): DispatchServer = DispatchServer().start().also { System.setProperty("taxi.baseUrl", it.url) }

/** The message of the exception the call throws (null when it succeeds). */
fun errorOf(call: suspend () -> Unit): String? = runCatching { runBlocking { call() } }.exceptionOrNull()?.message

/** A 4×4 PNG in a temporary file, as a picked photo. */
fun pngFile(): File = File.createTempFile("photo", ".png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
