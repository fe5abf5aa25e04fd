/*
 * Exposes a stored agreement as a REST entity whose fields are delegated to an XdAgreement and
 * merges incoming client data into it through updateFrom. Plain values are copied in bulk, and
 * linked entities are resolved or copied one at a time. Status decides what may change: project
 * and status field only while pending, and status itself only while not accepted. Access goes
 * through the linked project's update check, or through an application admin permission when no
 * project is linked.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.eq
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus

import kotlin.reflect.KMutableProperty1

open class Agreement : DatabaseEntity(), Secured {
    override val xdEntity: XdAgreement by entityDelegate()

    var name by string()
    var receiverUrl by string()
    var senderUrl by string()
    var accessKey by string()
    var status by directed_enum(AgreementStatus::class)
    var project by directed(Project::class)
    var syncTags by boolean()
    var syncCustomFields by boolean()
    var allowsPublicComments by boolean()
    var statusField by directed(ProjectCustomField::class)
    var command by string()
    var permittedGroup by directed(UserGroup::class)
    var fixedUser by directed(User::class)
    var userResolutionPolicy by directed_enum(UserResolutionPolicy::class)

    companion object {
        // Only scalar fields belong here, since updateFrom copies them generically with apply;
        // links and enums are handled separately below.
        val props: List<KMutableProperty1<Agreement, out Any?>> = listOf(Agreement::name, Agreement::receiverUrl, Agreement::senderUrl, Agreement::accessKey,
                                      Agreement::syncTags, Agreement::syncCustomFields, Agreement::allowsPublicComments,
                                      Agreement::command)
    }

    override fun updateFrom(that: Entity) {
        props.forEach { apply(that, it) }
        applyLink(that, Agreement::userResolutionPolicy)
        // Applied only when the incoming agreement supplies the field; a null incoming user clears
        // fixedUser, otherwise find() supplies the value stored.
        if (that is Agreement && that.provides(Agreement::fixedUser)) fixedUser = that.fixedUser?.find()
        if (that is Agreement && that.provides(Agreement::permittedGroup)) permittedGroup = that.permittedGroup?.let { UserGroup.update(it) }

        // This reads the current status before the status update below, so a request that also
        // changes status cannot unlock or lock project and status field in the same call.
        if (status!!.eq(XdAgreementStatus.PENDING)) {
            applyLink(that, Agreement::project)
            applyLink(that, Agreement::statusField)
        }

        // an accepted agreement keeps its status
        if (that is Agreement && that.provides(Agreement::status)) {
            // For example, an agreement that is already accepted ignores an incoming rejected
            // status.
            if (!status!!.eq(XdAgreementStatus.ACCEPTED))
                status = that.status?.find()
        }
    }

    /**
     * A linked project's verdict takes precedence even when it is false; the admin permission is
     * consulted only when project is null.
     */
    override fun canAccess() = project?.canUpdate() ?: hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    override fun canUpdate() = project?.canUpdate() ?: hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
