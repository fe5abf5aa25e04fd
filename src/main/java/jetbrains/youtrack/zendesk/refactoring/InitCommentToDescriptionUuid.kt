/*
 * Sets the comment-to-description field of every existing ticket sharing record to the string "0",
 * working through the records in batches, and then calls markApplied.
 */
package jetbrains.youtrack.zendesk.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo

class InitCommentToDescriptionUuid : XdRefactoring() {

    override fun getName() = "Init zendesk comment to Yourack issue description mapping"

    override fun apply(meta: XdApplicationMetaData) {
        processInBatches(XdTicketSharingInfo.all(), "processed %d tickets") {
             it.commentMappedToDescriptionUuid = "0"
        }
        // Reached only after the batch loop returns, so an exception thrown inside it leaves
        // markApplied uncalled.
        markApplied()
    }

}
