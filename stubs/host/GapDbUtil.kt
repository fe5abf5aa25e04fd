/* Stand-in for the host's API (jetbrains.youtrack.gaprest.db.util): finding and applying links. */
package jetbrains.youtrack.gaprest.db.util

import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Store
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KMutableProperty1

abstract class EnumXdEntity : DatabaseEntity()

fun EnumXdEntity.eq(value: XdEnumEntity) = entity == value.entity

/** The stored entity that a request's link names, by id, or an enumeration value by name. */
fun <T : DatabaseEntity> T.find(): T {
    if (backing != null) return this
    val id = values?.get("id")?.toString()?.toLongOrNull()
    val name = values?.get("name")
    val found = id?.let { Store.entity(it) }
            ?: name?.let { n -> XdModel.types[javaClass.simpleName]?.all()?.entityIterable?.firstOrNull { it.getProperty("name") == n } }
            ?: throw NotFoundException("${javaClass.simpleName} ${values?.get("id") ?: name} not found")
    return javaClass.getDeclaredConstructor().newInstance().also { it.backing = found }
}

/** Sets a link that [that] provides to the stored entity it names. */
@Suppress("UNCHECKED_CAST")
fun <E : DatabaseEntity, T : DatabaseEntity> E.applyLink(that: Entity, property: KMutableProperty1<E, T?>) {
    if (that.provides(property)) property.set(this, property.get(that as E)?.find())
}
