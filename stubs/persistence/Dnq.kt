/*
 * Stand-in for the maker's persistence library (kotlinx.dnq): typed entities over the in-memory
 * store of jetbrains.exodus.entitystore, their property and link delegates, transactions and flush.
 */
package kotlinx.dnq

import java.io.ByteArrayInputStream
import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.Store
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.listenersOf
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private val logger = mu.KotlinLogging.logger {}

interface StoreContainer

abstract class XdEntity(val entity: Entity) {
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = Store.isNew(entity)

    open fun beforeFlush() {}
    open fun destructor() {}
    open fun delete() {
        destructor()
        Store.delete(entity)
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

abstract class XdEntityType<T : XdEntity> {
    abstract val entityType: String

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(entity) as T

    open fun new(init: T.() -> Unit): T = wrap(Store.create(entityType)).apply(init)

    open fun all(): XdQuery<T> = XdQuery { Store.all(entityType) }
}

open class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, val storeContainer: StoreContainer) : XdEntityType<T>() {
    final override val entityType: String = entityType ?: javaClass.enclosingClass.simpleName.removePrefix("Xd")

    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    init {
        XdModel.types[this.entityType] = this
    }
}

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty("name") as String
}

open class XdEnumEntityType<T : XdEnumEntity>(entityType: String, storeContainer: StoreContainer) : XdNaturalEntityType<T>(entityType, storeContainer) {
    private val names = mutableListOf<String>()

    /**
     * In this stub the init block is ignored, so an enumeration value is stored with its name
     * only; in kotlinx.dnq, init sets that value's other properties when it is first created.
     */
    fun enumField(init: T.() -> Unit) = EnumField()

    inner class EnumField {
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
            names.add(property.name)
            return ReadOnlyProperty { _, _ -> value(property.name) }
        }
    }

    private fun value(name: String): T = synchronized(this) {
        Store.all(entityType).firstOrNull { it.getProperty("name") == name }
                ?: Store.createCommitted(entityType) { props["name"] = name }
    }.let { wrap(it) }

    override fun all(): XdQuery<T> {
        names.forEach { value(it) }
        return super.all()
    }
}

object XdModel {
    val types = HashMap<String, XdEntityType<*>>()
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = (XdModel.types[type] ?: throw IllegalStateException("unknown entity type $type")).wrap(this) as T

/** Runs [block] in the thread's transaction, or in a new one that is flushed at its end. */
fun <T> transactional(block: () -> T): T {
    if (Store.transaction != null) return block()
    return inNewTransaction(block)
}

fun <T> inNewTransaction(block: () -> T): T {
    val txn = Store.begin()
    try {
        return block().also { flush() }
    } finally {
        Store.end(txn)
    }
}

/**
 * Checks the changed entities (beforeFlush), runs the sync listeners of the new ones, makes the
 * changes last, then runs the async listeners of the updated ones, each in a transaction of its own.
 */
fun flush() {
    val txn = Store.transaction ?: throw IllegalStateException("flush needs a transaction")
    if (txn.flushing) return
    txn.flushing = true
    val old = try {
        Store.changedEntities(txn).forEach { it.toXd<XdEntity>().beforeFlush() }
        Store.createdEntities(txn).forEach { added ->
            listenersOf(added.type).forEach { (it as XdEntityListener<XdEntity>).addedSync(added.toXd()) }
        }
        Store.commit(txn)
    } finally {
        txn.flushing = false
    }
    old.forEach { (id, data) ->
        listenersOf(data.type).forEach { listener ->
            try {
                inNewTransaction {
                    val current = Store.entity(id) ?: return@inNewTransaction
                    (listener as XdEntityListener<XdEntity>).updatedAsync(Entity(id, data.type, data).toXd(), current.toXd())
                }
            } catch (e: Exception) {
                logger.error(e) { "listener failed on ${data.type}[$id]" }
            }
        }
    }
}

private class PropertyDelegate<T>(private val default: T) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = (thisRef.entity.getProperty(property.name) ?: default) as T
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setProperty(property.name, value)
}

fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = PropertyDelegate(null)
@Suppress("UNCHECKED_CAST")
fun xdRequiredStringProp(): ReadWriteProperty<XdEntity, String> = PropertyDelegate<String?>(null) as ReadWriteProperty<XdEntity, String>
fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = PropertyDelegate(false)
fun xdIntProp(): ReadWriteProperty<XdEntity, Int> = PropertyDelegate(0)
fun xdLongProp(): ReadWriteProperty<XdEntity, Long> = PropertyDelegate(0L)

fun xdBlobProp(): ReadWriteProperty<XdEntity, InputStream?> = object : ReadWriteProperty<XdEntity, InputStream?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getBlob(property.name)?.let { ByteArrayInputStream(it) }
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: InputStream?) = thisRef.entity.setBlob(property.name, value?.readBytes())
}

/** A link to at most one entity; with an opposite name, the target links back under that name. */
private class LinkDelegate<R : XdEntity, T : XdEntity?>(private val dbName: String?, private val oppositeName: String?) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getLink(dbName ?: property.name)?.toXd<XdEntity>() as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        if (oppositeName != null) {
            thisRef.entity.getLink(name)?.deleteLink(oppositeName, thisRef.entity)
            value?.entity?.let { target ->
                target.getLink(oppositeName)?.deleteLink(name, target)
                target.setLink(oppositeName, thisRef.entity)
            }
        }
        thisRef.entity.setLink(name, value?.entity)
    }
}

/**
 * This stub ignores entityType, onDelete and onTargetDelete. In kotlinx.dnq the delete policies
 * apply when either end of the link is deleted, and with FAIL, a delete that would leave the link
 * dangling makes the flush fail.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T?> = LinkDelegate(dbPropertyName, null)

/**
 * This stub ignores the same arguments. Unlike kotlinx.dnq, it also never checks at flush that
 * this required link is set.
 */
fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T> = LinkDelegate(dbPropertyName, null)

fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T?> = LinkDelegate(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name)

fun <R : XdEntity, T : XdEntity> xdLink1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T> = LinkDelegate(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name)
