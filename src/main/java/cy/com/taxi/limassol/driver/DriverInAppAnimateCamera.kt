package cy.com.taxi.limassol.driver

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

// Animates the camera to the location; a failed animation is ignored.
internal suspend fun animateCameraTo(cameraPositionState: CameraPositionState, latLng: LatLng) {
    // Any exception from the animation is caught and dropped. The zoom is always set to 16.8,
    // whatever the current zoom is.
    runCatching {
        cameraPositionState.animate(
            CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 16.8f)),
        )
    }
}
