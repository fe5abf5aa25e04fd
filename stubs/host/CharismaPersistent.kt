/* Stand-in for the host's API (jetbrains.charisma.persistent): issue links, jobs, the logged-in user, projects over REST. */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.core.execution.Job
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.DatabaseEntity

interface ExternalIssueLinksProvider {
    val name: String
    fun accept(issue: XdIssue): Boolean
    fun getIssueKey(issue: XdIssue): String
    fun getIssueUrl(issue: XdIssue): String
    fun getCommentsUrl(issue: XdIssue): String
    fun getCommentsKey(issue: XdIssue): String
    fun getHistoryUrl(issue: XdIssue): String
    fun getHistoryKey(issue: XdIssue): String
}

abstract class CharismaJob(val name: String) : Job()

val loggedInUser: XdUser get() = principalManager.user

val xdLoggedInUser: XdUser get() = principalManager.user

class Project : DatabaseEntity(), Secured {
    override fun canAccess() = canUpdate()
    override fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
