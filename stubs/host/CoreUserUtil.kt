/* Stand-in for the host's API (jetbrains.youtrack.core.user). */
package jetbrains.youtrack.core.user

import java.security.SecureRandom

object PasswordGenerator {
    fun generate(): String = SecureRandom().let { r -> (1..16).map { "abcdefghijkmnpqrstuvwxyz23456789"[r.nextInt(32)] }.joinToString("") }
}
