/*
 * Gives every agreement that has no user resolution policy the CREATE_NEW policy, working through
 * them in batches, and calls markApplied once the loop has finished.
 */
package jetbrains.youtrack.zendesk.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy
import kotlinx.dnq.query.filter

class SetUserResolutionPolicyRefactoring : XdRefactoring() {

    override fun getName() = "Add default user resolution strategy to zendesk agreement"

    override fun apply(meta: XdApplicationMetaData) {
        // Only agreements whose policy is null are selected, so an agreement that already has a
        // policy keeps it, and a second run changes nothing that is already set.
        processInBatches(XdAgreement.filter { it.userResolutionPolicy eq null }, "processed %d agreement") {
            it.userResolutionPolicy = XdUserResolutionPolicy.CREATE_NEW
        }
        markApplied()
    }
}
