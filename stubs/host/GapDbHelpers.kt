/* Stand-in for the host's API (jetbrains.youtrack.gaprest.db.helpers): link fields of REST entities. */
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.Field
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

/** A link: given in a request as {"id": ...} (an enumeration value also as {"name": ...}). */
class LinkField<T : DatabaseEntity>(private val type: KClass<T>) : Field<T>({ value ->
    @Suppress("UNCHECKED_CAST")
    (value as? Map<String, Any?>)?.let { type.java.getDeclaredConstructor().newInstance().apply { values = it } }
}) {
    fun wrap(entity: jetbrains.exodus.entitystore.Entity): T = type.java.getDeclaredConstructor().newInstance().apply { backing = entity }
}

fun <T : DatabaseEntity> directed(type: KClass<T>) = LinkField(type)

fun <T : DatabaseEntity> directed_enum(type: KClass<T>) = LinkField(type)
