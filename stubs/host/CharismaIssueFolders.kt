/* Stand-in for the host's API (jetbrains.charisma.persistent.issueFolders): each user's star tag. */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag

object starService {
    const val starName = "Star"

    fun findStar(owner: XdUser): XdIssueTag? = XdIssueTag.find(owner, starName)
}
