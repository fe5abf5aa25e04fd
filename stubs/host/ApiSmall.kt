/* Stand-in for the host's API (jetbrains.youtrack.api.user): handlers of user and group merges. */
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

interface UserMergeHandler {
    val priority: Int
    fun userMerged(from: XdUser, into: XdUser)
    fun userDeleted(deleted: XdUser, successor: XdUser)
}

interface UserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
    fun hasUsages(group: XdUserGroup): Boolean
}
