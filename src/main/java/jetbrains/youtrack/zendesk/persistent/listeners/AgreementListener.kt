/*
 * When an agreement's status changes from PENDING to ACCEPTED, this listener sends it through
 * NHDRest.putAgreement after the update. If that call throws, the error is logged and the status
 * is set back to PENDING.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus
import jetbrains.youtrack.zendesk.rest.integration.NHDRest

import kotlinx.dnq.listener.XdEntityListener

import mu.KLogging

class AgreementListener : XdEntityListener<XdAgreement> {

    override fun updatedAsync(old: XdAgreement, current: XdAgreement) {
        if (old.status == XdAgreementStatus.PENDING && current.status == XdAgreementStatus.ACCEPTED) {
            try {
                NHDRest(current).putAgreement()
            } catch (ex: Exception) {
                logger.error("can't accept agreement", ex)
                // Going back to PENDING means a later change to ACCEPTED is again a
                // PENDING-to-ACCEPTED update, so the put is attempted again.
                current.status = XdAgreementStatus.PENDING
            }
        }
    }

    companion object : KLogging()
}
