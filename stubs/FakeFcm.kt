// Stands in for the FCM registration token behind Firebase.messaging.token (a Robolectric shadow of FirebaseMessaging).
package cy.com.taxi.limassol.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import org.robolectric.annotation.*

/** The token FCM hands this device (set by the test); without one, getToken fails as it does offline. */
object FakeFcm { var token: String? by Device { null } }

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation fun getToken(): Task<String> = FakeFcm.token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    /** No background token sync. */
    @Implementation fun isAutoInitEnabled() = false
}
