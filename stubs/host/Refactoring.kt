/* Stand-in for the host's API (jetbrains.youtrack.refactoring). */
package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

abstract class XdRefactoring : Refactoring {
    fun markApplied() = XdApplicationMetaData.get().markApplied(getName())
}

/** Runs [action] on each entity, flushing after every hundred. */
fun <T : XdEntity> processInBatches(entities: XdQuery<T>, progressMessage: String, action: (T) -> Unit) {
    entities.toList().forEachIndexed { i, entity ->
        action(entity)
        if ((i + 1) % 100 == 0) {
            flush()
            logger.info { progressMessage.format(i + 1) }
        }
    }
}
