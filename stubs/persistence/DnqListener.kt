/* Stand-in for the maker's persistence library (kotlinx.dnq.listener): entity listeners. */
package kotlinx.dnq.listener

import jetbrains.exodus.database.IEventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdEntityListener<T : XdEntity> {
    /** At flush, for each new entity, before the changes last. */
    fun addedSync(added: T) {}

    /** Once a change lasts, with [old] as the entity was before, in a transaction of its own. */
    fun updatedAsync(old: T, current: T) {}
}

private val listeners = HashMap<String, MutableList<XdEntityListener<*>>>()

fun listenersOf(entityType: String): List<XdEntityListener<*>> = synchronized(listeners) { listeners[entityType].orEmpty().toList() }

fun <T : XdEntity> IEventsMultiplexer.addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) {
    synchronized(listeners) { listeners.getOrPut(type.entityType) { mutableListOf() }.add(listener) }
}
