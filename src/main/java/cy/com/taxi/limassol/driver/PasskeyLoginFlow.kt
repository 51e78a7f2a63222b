/*
 * Passkey sign-in fetches server options, gets a device credential for them, finishes under the
 * same request id, then syncs and registers push.
 */
package cy.com.taxi.limassol.driver

import android.app.Activity
import cy.com.taxi.limassol.shared.TaxiPasskeys

internal suspend fun DriverViewModel.passkeyLoginFlow(activity: Activity) {
    val opts = api.passkeyLoginOptions()
    val credential = TaxiPasskeys(activity).signIn(opts.requestJson)
    api.passkeyLoginFinish(opts.requestId, credential)
    apply(api.sync())
    registerPush()
}
