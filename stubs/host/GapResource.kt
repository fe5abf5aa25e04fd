/*
 * Stand-in for the host's API (jetbrains.gap.resource): REST entities. A REST entity is either backed
 * by a stored entity or carries the fields a request gave (values); its fields are delegates.
 */
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

abstract class Entity {
    /** The fields that a request gave, by name; null for an entity backed by the store. */
    var values: Map<String, Any?>? = null
    val fields = LinkedHashMap<String, jetbrains.gap.resource.metadata.Field<*>>()

    open fun updateFrom(that: Entity) {}

    fun provides(property: KProperty<*>) = values?.containsKey(property.name) ?: false

    abstract fun read(name: String): Any?
    abstract fun write(name: String, value: Any?)
}

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Copies a field that [that] provides. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity> E.apply(that: Entity, property: KMutableProperty1<E, out Any?>) {
    if (that.provides(property)) (property as KMutableProperty1<E, Any?>).set(this, property.get(that as E))
}

interface SecurityFilter {
    fun canAccess(entity: Entity): Boolean
    fun canUpdate(entity: Entity): Boolean
}

val defaultSecurityFilter = object : SecurityFilter {
    override fun canAccess(entity: Entity) = (entity as? Secured)?.canAccess() ?: true
    override fun canUpdate(entity: Entity) = (entity as? Secured)?.canUpdate() ?: true
}
