/*
 * Gives each newly added HelpdeskSupport entity a generated UUID if it has none.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.zendesk.persistent.HelpdeskSupport

import kotlinx.dnq.listener.XdEntityListener

class NewNHDListener<T : HelpdeskSupport> : XdEntityListener<T> {
    override fun addedSync(added: T) {
        // Entities that already carry a UUID keep it, and nothing is flushed for them.
        if (added.uuid == null) {
            added.generateAndSetUUID()
            flush()
        }
    }
}
