// Stands in for the GPS fix behind play-services-location's FusedLocationProviderClient (a Robolectric shadow of LocationServices).
package cy.com.taxi.limassol.stubs

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.*
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import kotlin.reflect.KProperty
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.*

/** Device state that lasts as long as the app: Robolectric makes a new Application for each test, so each test starts clean. */
class Device<T>(private val fresh: () -> T) {
    private var app: Any? = null; private var state: T? = null
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(owner: Any?, property: KProperty<*>): T = RuntimeEnvironment.getApplication().let { if (it !== app) { app = it; state = fresh() }; state as T }
    operator fun setValue(owner: Any?, property: KProperty<*>, value: T) { getValue(owner, property); state = value }
}

/** The device's GPS: set() gives lastLocation, getCurrentLocation and each registered callback (on its looper) a fix. */
object FakeGps {
    var fix: Location? by Device { null }; private set
    private val callbacks by Device { mutableMapOf<LocationCallback, Looper>() }
    fun set(lat: Double, lng: Double, accuracy: Float = 5f) {
        val location = Location("fused").apply { latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis() }
        fix = location; callbacks.forEach { (callback, looper) -> Handler(looper).post { callback.onLocationResult(LocationResult.create(listOf(location))) } }
    }
    val client = Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { proxy, method, args ->
        when (method.name) {
            "getLastLocation", "getCurrentLocation" -> Tasks.forResult(fix)
            "requestLocationUpdates" -> { (args[1] as? LocationCallback)?.let { callbacks[it] = args[2] as Looper }; Tasks.forResult(null) }
            "removeLocationUpdates" -> { callbacks.remove(args[0]); Tasks.forResult(null) }
            "equals" -> proxy === args[0]
            "hashCode" -> 1
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object { @JvmStatic @Implementation fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FakeGps.client }
}
