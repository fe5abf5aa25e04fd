/*
 * Serves the admin REST collection of Zendesk agreements, listing every stored XdAgreement wrapped
 * as an Agreement through the simple type mapping, and deleting them. Reading needs the
 * ADMIN_READ_APP permission and updates need ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.zendesk.rest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.zendesk.persistent.XdAgreement

import kotlinx.dnq.toXd

@Path("admin/integrations/zendesk/agreements")
class ZendeskAgreementsResource : XodusRootEntitySequenceResource(
        gapStoreProvider,
        SimpleTypeMapping(XdAgreement, Agreement::class.java),
        defaultSecurityFilter) {

    override fun getAll(): Sequence<DatabaseEntity> {
        // The mapping is lazy, so each raw entity is wrapped only as the sequence is consumed.
        return XdAgreement.all().entityIterable.asSequence()
                .map { typeMapping.wrap(it) }
    }

    override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    override fun doDelete(entity: DatabaseEntity) {
        // Only Agreement wrappers can be deleted here; any other DatabaseEntity is rejected with
        // IllegalArgumentException.
        if (entity is Agreement) {
            // Converts the underlying entity back to XdAgreement so that the typed delete runs.
            entity.entity.toXd<XdAgreement>().delete()
        } else {
            throw IllegalArgumentException()
        }
    }
}
