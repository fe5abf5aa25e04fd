/* Stand-in for the host's API (jetbrains.charisma.service): assignees and tag visibility. */
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

object userFields {
    fun getIssueAssignees(issue: XdIssue): List<XdUser> = XdMutableQuery<XdUser>(issue.entity, "assignee").toList()
}

object watchFolderService {
    /** The tags that [user] sees: their own and those shared with one of their groups. */
    fun applyTagPermissions(tags: XdQuery<XdIssueTag>, user: XdUser = principalManager.user): XdQuery<XdIssueTag> {
        val groups = user.groups.toList()
        return tags.filter { tag -> (tag.owner eq user) || tag.sharedWith.asSequence().any { it in groups } }
    }
}
