/*
 * Stand-in for the maker's persistence library (jetbrains.exodus.entitystore): a small in-memory
 * entity store. Entities have an id, a type, properties, links and blobs; a transaction keeps its
 * own copies of what it touched until it commits them. One transaction runs at a time.
 */
package jetbrains.exodus.entitystore

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

class EntityData(val type: String) {
    val props = HashMap<String, Any?>()
    val links = HashMap<String, LinkedHashSet<Long>>()
    val blobs = HashMap<String, ByteArray>()

    fun copy() = EntityData(type).also { c ->
        c.props.putAll(props)
        links.forEach { (k, v) -> c.links[k] = LinkedHashSet(v) }
        c.blobs.putAll(blobs)
    }
}

/** A handle on a stored entity; with a snapshot it reads that state instead of the current one. */
class Entity(val id: Long, val type: String, private val snapshot: EntityData? = null) {
    private val data: EntityData? get() = snapshot ?: Store.read(id)

    fun toIdString() = id.toString()
    fun exists() = data != null

    fun getProperty(name: String): Any? = data?.props?.get(name)
    fun setProperty(name: String, value: Any?) {
        Store.write(id).props[name] = value
    }

    fun getBlob(name: String): ByteArray? = data?.blobs?.get(name)
    fun setBlob(name: String, value: ByteArray?) {
        Store.write(id).blobs.let { if (value == null) it.remove(name) else it[name] = value }
    }

    fun getLinks(name: String): List<Entity> = data?.links?.get(name).orEmpty().mapNotNull { Store.entity(it) }
    fun getLink(name: String): Entity? = getLinks(name).firstOrNull()
    fun setLink(name: String, target: Entity?) {
        val set = Store.write(id).links.getOrPut(name) { LinkedHashSet() }
        set.clear()
        target?.let { set.add(it.id) }
    }
    fun addLink(name: String, target: Entity) {
        Store.write(id).links.getOrPut(name) { LinkedHashSet() }.add(target.id)
    }
    fun deleteLink(name: String, target: Entity) {
        Store.write(id).links[name]?.remove(target.id)
    }

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

class Transaction(val outer: Transaction?) {
    val changed = LinkedHashMap<Long, EntityData>()
    val created = LinkedHashSet<Long>()
    val deleted = LinkedHashSet<Long>()
    var flushing = false
}

object Store {
    private val committed = HashMap<Long, EntityData>()
    private val nextId = AtomicLong()
    private val lock = ReentrantLock()
    private val current = ThreadLocal<Transaction?>()

    val transaction: Transaction? get() = current.get()

    fun begin(): Transaction {
        // In this stub, only one transaction runs at a time across all threads, and begin fails
        // after waiting 60 seconds; the real store lets transactions run side by side, each on its
        // own snapshot.
        if (!lock.tryLock(60, TimeUnit.SECONDS)) throw IllegalStateException("store is busy")
        return Transaction(current.get()).also { current.set(it) }
    }

    /** Ends the thread's transaction, dropping what it did not commit. */
    fun end(txn: Transaction) {
        current.set(txn.outer)
        lock.unlock()
    }

    /** Makes the transaction's changes last; returns the former state of each updated entity. */
    fun commit(txn: Transaction): Map<Long, EntityData> = synchronized(committed) {
        val old = txn.changed.keys.filter { it !in txn.created }.mapNotNull { id -> committed[id]?.let { id to it } }.toMap()
        committed.putAll(txn.changed)
        txn.deleted.forEach { committed.remove(it) }
        txn.changed.clear()
        txn.created.clear()
        txn.deleted.clear()
        old
    }

    fun read(id: Long): EntityData? {
        val txn = current.get()
        if (txn != null) {
            if (id in txn.deleted) return null
            txn.changed[id]?.let { return it }
        }
        return synchronized(committed) { committed[id] }
    }

    fun write(id: Long): EntityData {
        val txn = current.get() ?: throw IllegalStateException("changes need a transaction")
        return txn.changed.getOrPut(id) {
            synchronized(committed) { committed[id] }?.copy() ?: throw IllegalStateException("entity $id is gone")
        }
    }

    fun entity(id: Long): Entity? = read(id)?.let { Entity(id, it.type) }

    fun create(type: String): Entity {
        val txn = current.get() ?: throw IllegalStateException("changes need a transaction")
        val id = nextId.incrementAndGet()
        txn.changed[id] = EntityData(type)
        txn.created.add(id)
        return Entity(id, type)
    }

    /** Creates an entity that lasts at once, outside any transaction (enumeration values). */
    fun createCommitted(type: String, init: EntityData.() -> Unit): Entity = synchronized(committed) {
        val id = nextId.incrementAndGet()
        committed[id] = EntityData(type).apply(init)
        Entity(id, type)
    }

    fun delete(entity: Entity) {
        val txn = current.get() ?: throw IllegalStateException("changes need a transaction")
        // In this stub, deleting an entity also removes every link that points to it from the
        // other entities; the real store does not clear incoming links by itself.
        ids().forEach { id ->
            if (read(id)?.links?.values?.any { entity.id in it } == true) {
                write(id).links.values.forEach { it.remove(entity.id) }
            }
        }
        txn.changed.remove(entity.id)
        if (!txn.created.remove(entity.id)) txn.deleted.add(entity.id)
    }

    fun isNew(entity: Entity) = current.get()?.created?.contains(entity.id) ?: false

    private fun ids(): List<Long> {
        val txn = current.get()
        val all = synchronized(committed) { committed.keys.toSortedSet() }
        if (txn != null) {
            all.addAll(txn.changed.keys)
            all.removeAll(txn.deleted)
        }
        return all.toList()
    }

    fun all(type: String): Sequence<Entity> = ids().asSequence().mapNotNull { id -> read(id)?.takeIf { it.type == type }?.let { Entity(id, type) } }

    fun changedEntities(txn: Transaction): List<Entity> = txn.changed.map { (id, d) -> Entity(id, d.type) }
    fun createdEntities(txn: Transaction): List<Entity> = txn.created.mapNotNull { entity(it) }
}
