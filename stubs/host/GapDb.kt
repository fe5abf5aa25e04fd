/* Stand-in for the host's API (jetbrains.youtrack.gaprest.db): REST entities backed by the store. */
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.helpers.LinkField
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

abstract class DatabaseEntity : Entity() {
    var backing: jetbrains.exodus.entitystore.Entity? = null
    val entity: jetbrains.exodus.entitystore.Entity get() = backing ?: throw IllegalStateException("${javaClass.simpleName} is not stored")

    open val xdEntity: XdEntity get() = entity.toXd()

    override fun read(name: String): Any? {
        val stored = backing ?: return null
        val field = fields[name]
        return if (field is LinkField<*>) stored.getLink(name)?.let { field.wrap(it) } else stored.getProperty(name)
    }

    override fun write(name: String, value: Any?) {
        if (fields[name] is LinkField<*>) entity.setLink(name, (value as DatabaseEntity?)?.entity) else entity.setProperty(name, value)
    }

    /** The fields as JSON; a link as its id and name. */
    fun toJson(): Map<String, Any?> = linkedMapOf<String, Any?>("id" to entity.toIdString(), "\$type" to javaClass.simpleName).also { json ->
        fields.keys.forEach { name ->
            val value = read(name)
            json[name] = if (value is DatabaseEntity) mapOf("id" to value.entity.toIdString(), "name" to value.displayName()) else value
        }
    }

    private fun displayName(): Any? = xdEntity.javaClass.methods.firstOrNull { it.name == "getName" || it.name == "getLogin" }?.invoke(xdEntity)
}
