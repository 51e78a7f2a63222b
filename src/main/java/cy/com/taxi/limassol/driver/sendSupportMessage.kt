/*
 * Sends a support message with the pair evidenceData derives from the optional attachment, and
 * stores the reply in support.
 */
package cy.com.taxi.limassol.driver

import android.net.Uri

internal suspend fun DriverViewModel.sendSupportMessage(message: String, attachmentUri: Uri?) {
    val evidence = evidenceData(attachmentUri)
    support = api.supportSend(message, evidence.first, evidence.second)
}
