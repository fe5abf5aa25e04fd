/* Stand-in for the host's API (jetbrains.youtrack.gaprest.db.resource): a REST resource over a root entity type. */
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response
import jetbrains.exodus.entitystore.Store
import jetbrains.gap.resource.SecurityFilter
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping

@Produces("application/json")
abstract class XodusRootEntitySequenceResource(storeProvider: Any, val typeMapping: SimpleTypeMapping, private val securityFilter: SecurityFilter) {
    abstract fun getAll(): Sequence<DatabaseEntity>
    open fun assertAccess() {}
    open fun assertUpdateAccess() {}
    abstract fun doDelete(entity: DatabaseEntity)

    @GET
    fun list(): List<Map<String, Any?>> = transactional {
        assertAccess()
        getAll().filter { securityFilter.canAccess(it) }.map { it.toJson() }.toList()
    }

    @POST
    @Path("{id}")
    @Consumes("application/json")
    fun update(@PathParam("id") id: String, values: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?> = transactional {
        assertUpdateAccess()
        val entity = byId(id)
        entity.updateFrom(typeMapping.fromRequest(values))
        flush()
        entity.toJson()
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String): Response = transactional {
        assertUpdateAccess()
        doDelete(byId(id))
        Response.ok().build()
    }

    private fun byId(id: String): DatabaseEntity {
        val entity = id.toLongOrNull()?.let { Store.entity(it) }?.takeIf { it.type == typeMapping.xdType.entityType }
                ?: throw NotFoundException()
        return typeMapping.wrap(entity).also { if (!securityFilter.canUpdate(it)) throw ForbiddenException() }
    }
}
