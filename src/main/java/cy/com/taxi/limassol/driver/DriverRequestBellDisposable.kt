/*
 * On dispose, stops and then releases the current bell player. Each call is guarded on its own, so
 * release still runs if stop throws.
 */
package cy.com.taxi.limassol.driver

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

class DriverRequestBellDisposable(private val player: Ref.ObjectRef<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.element?.stop() }
        runCatching { player.element?.release() }
    }
}
