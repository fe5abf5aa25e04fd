/* Stand-in for the host's API (jetbrains.youtrack.core): the security log. */
package jetbrains.youtrack.core

import mu.KLogging
import mu.KotlinLogging

open class KSecurityLogging : KLogging() {
    val securityLogger = KotlinLogging.logger("security")
}
