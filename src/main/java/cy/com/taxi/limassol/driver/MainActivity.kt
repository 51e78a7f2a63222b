package cy.com.taxi.limassol.driver

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    private val vm: DriverViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the first composition already draws behind
        // the system bars.
        enableEdgeToEdge()
        // Polling starts once per view model, not again when a rotation recreates the activity.
        if (vm.getCloseable<AutoCloseable>("poll") == null) vm.poll().let { job -> vm.addCloseable("poll") { job.cancel() } }
        // Live location, navigation and notifications check these; a sync starts location once they are granted.
        val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        if (savedInstanceState == null) permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS))
        setContent { MaterialTheme { DriverScreen(vm) } }
    }
}
