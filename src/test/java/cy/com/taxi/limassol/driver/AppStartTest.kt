/*
 * Launches the driver app with one pending ride and checks the first screen. It looks for the
 * request row, Online and the formatted fare. It also expects at least two notification channels,
 * no Firebase app, and one request for three permissions. Finally it draws the activity's decor
 * view into a bitmap and writes it to target/screen.png.
 */
package cy.com.taxi.limassol.driver

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import cy.com.taxi.limassol.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the app loads a signed-in driver's ride request and saves a picture of the screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStartTest : ScreenTest() {
    @Test fun start() {
        ride("LTC20001", fare = 18.5)
        launch()
        waitUntil { seen("Molos LTC20001") }
        val app = ApplicationProvider.getApplicationContext<TaxiDriverApplication>()
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.notificationChannels.size >= 2)
        assertEquals(0, FirebaseApp.getApps(app).size)
        assertTrue(seen("Online") && seen("€18.50"))
        // lastRequestedPermission holds only the latest request, so all three permissions must be
        // asked for in one call.
        scenario.onActivity { assertEquals(3, shadowOf(it).lastRequestedPermission.requestedPermissions.size) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, set by the 400×800 dp qualifier.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
