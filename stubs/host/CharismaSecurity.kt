/* Stand-in for the host's API (jetbrains.charisma.persistent.security): permissions; the user root holds them all. */
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find

/**
 * Only root holds permissions here, all of them; the host checks roles.
 */
fun hasPermission(user: XdUser?, permission: Permission) = user?.login == "root"

@JvmName("userHasPermission")
fun XdUser.hasPermission(permission: Permission) = hasPermission(this, permission)

fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException()
}

class UserGroup : DatabaseEntity() {
    companion object {
        fun update(group: UserGroup): UserGroup = group.find()
    }
}
