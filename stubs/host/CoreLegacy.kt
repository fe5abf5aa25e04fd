/* Stand-in for the host's API (jetbrains.youtrack.core.legacy): the store container and transactions. */
package jetbrains.youtrack.core.legacy

import kotlinx.dnq.StoreContainer

object LegacyStoreContainer : StoreContainer

fun <T> transactional(block: () -> T): T = kotlinx.dnq.transactional(block)

fun flush() = kotlinx.dnq.flush()
