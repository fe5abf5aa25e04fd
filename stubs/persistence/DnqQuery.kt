/* Stand-in for the maker's persistence library (kotlinx.dnq.query): lazy queries over the store. */
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

open class XdQuery<T : XdEntity>(internal val entities: () -> Sequence<Entity>) {
    val entityIterable: Iterable<Entity> get() = entities().toList()
}

/** The entities that [owner] links under [link]; changes go to that link. */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val link: String) : XdQuery<T>({ owner.getLinks(link).asSequence() }) {
    fun add(value: T) = owner.addLink(link, value.entity)
    fun remove(value: T) = owner.deleteLink(link, value.entity)
    fun clear() = owner.getLinks(link).forEach { owner.deleteLink(link, it) }
}

object FilteringContext {
    /**
     * In this stub, eq compares with Kotlin equality and yields a Boolean, so filter runs the
     * clause on each entity; in the real library, eq builds a query condition instead.
     */
    infix fun <T> T.eq(value: T?): Boolean = this == value
    @JvmName("eqBoth")
    fun <T> eq(left: T, right: T?): Boolean = left == right
}

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().map { it.toXd<T>() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean get() = entities().any()

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
        XdQuery { entities().filter { FilteringContext.clause(it.toXd()) } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.exclude(entity: T?): XdQuery<T> = XdQuery { entities().filter { it != entity?.entity } }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = XdQuery { entities().filter { node.matches(it) } }
