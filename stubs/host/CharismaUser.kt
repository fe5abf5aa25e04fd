/* Stand-in for the host's API (jetbrains.charisma.user): users found by login, or created. */
package jetbrains.charisma.user

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

object UserUtil {
    fun findOrCreateAndImport(login: String, email: String, password: String, fullName: String): XdUser =
            XdUser.filter { it.login eq login }.firstOrNull() ?: XdUser.new {
                this.login = login
                this.email = email
                this.fullName = fullName
            }
}
