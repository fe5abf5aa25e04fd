/* Stand-in for the maker's persistence library (jetbrains.exodus.query): query conditions. */
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

/**
 * Here each condition is tested on each entity in memory, unlike the real library, where the store
 * evaluates the query.
 */
interface NodeBase {
    fun matches(entity: Entity): Boolean
}

class PropertyEqual(private val name: String, private val value: Any?) : NodeBase {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class PropertyNotNull(private val name: String) : NodeBase {
    override fun matches(entity: Entity) = entity.getProperty(name) != null
}
