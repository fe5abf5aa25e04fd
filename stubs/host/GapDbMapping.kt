/* Stand-in for the host's API (jetbrains.youtrack.gaprest.db.mapping). */
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping(val xdType: XdEntityType<*>, private val type: Class<out DatabaseEntity>) {
    fun wrap(entity: Entity): DatabaseEntity = type.getDeclaredConstructor().newInstance().also { it.backing = entity }

    fun fromRequest(values: Map<String, Any?>): DatabaseEntity = type.getDeclaredConstructor().newInstance().also { it.values = values }
}
