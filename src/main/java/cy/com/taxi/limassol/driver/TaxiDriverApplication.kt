/*
 * Creates the app's notification channels at process start. When all four build-time Firebase
 * values are non-blank, it also initializes the default Firebase app if none exists yet.
 */
package cy.com.taxi.limassol.driver

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import cy.com.taxi.limassol.shared.NotificationHelper

class TaxiDriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannel(this)
        DriverBookingNotification.ensureChannel(this)
        val appId = BuildConfig.FIREBASE_APP_ID
        val apiKey = BuildConfig.FIREBASE_API_KEY
        val projectId = BuildConfig.FIREBASE_PROJECT_ID
        val senderId = BuildConfig.FIREBASE_MESSAGING_SENDER_ID
        if (appId.isBlank() || apiKey.isBlank() || projectId.isBlank() || senderId.isBlank()) {
            // Skip Firebase setup when its configuration is missing.
            return
        }
        // DriverViewModel.ensureFirebase can later delete this app and initialize a new one from
        // server settings when the application id or project id differs.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .setProjectId(projectId)
                    .setGcmSenderId(senderId)
                    .build(),
            )
        }
    }
}
