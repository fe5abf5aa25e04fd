/* Stand-in for the host's API (jetbrains.youtrack.api.events): consumers of an issue's merged changes. */
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

class EventMerge(val container: Entity, val author: Entity)

interface EventMergeConsumer {
    fun isEnabled(issue: Entity): Boolean
    fun onMerge(merge: EventMerge)
}
