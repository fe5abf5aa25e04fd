/* Stand-in for the host's API (jetbrains.youtrack.persistent.attachment). */
package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment

fun XdIssue.addAttachment(attachment: XdIssueAttachment) = entity.addLink("attachments", attachment.entity)

fun XdIssueComment.addAttachment(attachment: XdIssueAttachment) = attachments.add(attachment)
