/* Stand-in for the host's API (jetbrains.youtrack.core.security): principals and permissions. */
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

enum class Operation { READ, UPDATE }

enum class Permission { ADMIN_READ_APP, ADMIN_UPDATE_APP }

/** Who acts: a temporary server principal where one is set, else the request's user, else guest. */
class PrincipalManager {
    private val temporary = ThreadLocal<Entity?>()
    private val requestLogin = ThreadLocal<String?>()

    fun setTemporaryServerPrincipal(user: Entity) = temporary.set(user)
    fun unsetTemporaryServerPrincipal() = temporary.remove()
    fun setRequestUser(login: String?) = requestLogin.set(login)

    val user: XdUser
        get() = temporary.get()?.let { XdUser.wrap(it) }
                ?: requestLogin.get()?.let { login -> XdUser.filter { it.login eq login }.firstOrNull() }
                ?: security.guestUser
}

val principalManager = PrincipalManager()

@JvmName("principalManagerOf")
fun getPrincipalManager() = principalManager

object security {
    val guestUser: XdUser get() = XdUser.filter { it.login eq "guest" }.firstOrNull() ?: throw IllegalStateException("no guest user")
    val guest: Entity get() = guestUser.entity
}
