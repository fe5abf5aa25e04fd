/*
 * Stores an agreement with a remote helpdesk, with one composite index over name, receiver URL and
 * sender URL. New agreements start as pending with the create-new user policy, and the caller's
 * initializer can then override both. beforeFlush rejects states that lack the links the chosen
 * status or policy needs. Deletion first tries to tell the remote side the agreement is declined,
 * then deletes even if that fails. resolveUser maps a remote requester to a local user and saves
 * that mapping as sharing info for later lookups.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.user.UserUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.zendesk.rest.integration.NHDRest
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLoggable
import mu.KLogger

class XdAgreement(entity: Entity) : HelpdeskSupport(entity) {

    override var uuid by xdStringProp()
    var command by xdStringProp()

    var name by xdRequiredStringProp()
    var accessKey by xdStringProp()
    override var senderUrl by xdRequiredStringProp()
    var receiverUrl by xdRequiredStringProp()

    /**
     * Agreement status.
     */
    var status by xdLink1(XdAgreementStatus)

    /**
     * Target project of an agreement
     */
    var project by xdLink0_1(XdProject, onDelete = OnDeletePolicy.CASCADE)

    var statusField by xdLink0_1(XdProjectCustomField, onDelete = OnDeletePolicy.CLEAR)

    var userResolutionPolicy by xdLink1(XdUserResolutionPolicy)
    var fixedUser by xdLink0_1(XdUser)

    var syncTags by xdBooleanProp()
    var syncCustomFields by xdBooleanProp()
    var allowsPublicComments by xdBooleanProp()

    var permittedGroup by xdLink0_1(XdUserGroup)

    companion object : XdNaturalEntityType<XdAgreement>("Agreement", LegacyStoreContainer), KLoggable {
        override val logger: KLogger = logger()

        override val compositeIndices = listOf(listOf(
                XdAgreement::name,
                XdAgreement::receiverUrl,
                XdAgreement::senderUrl
        ))

        // The defaults are set before init() runs, so any value the initializer assigns replaces
        // them.
        override fun new(init: XdAgreement.() -> Unit): XdAgreement {
            return super.new {
                status = XdAgreementStatus.PENDING
                userResolutionPolicy = XdUserResolutionPolicy.CREATE_NEW
                init()
            }
        }
    }

    /**
     * An accepted agreement needs both a project and a status field. Any policy other than
     * CREATE_NEW needs a fixed user; for example, FIXED_USER with no fixedUser fails the flush.
     */
    override fun beforeFlush() {
        if (status == XdAgreementStatus.ACCEPTED) {

            if (project == null) throw LocalizedFieldException(
                    "project",
                    XdAgreement::class.java,
                    null,
                    "XDAgreement.Project_should_be_set_for_accepted_agreement")

            if (statusField == null) throw LocalizedFieldException(
                    "statusField",
                    XdAgreement::class.java,
                    null,
                    "XDAgreement.Status_field_should_be_set_for_accepted_agreement")
        }

        if (userResolutionPolicy != XdUserResolutionPolicy.CREATE_NEW && fixedUser == null) {
            throw LocalizedFieldException(
                    "fixedUser",
                    XdAgreement::class.java,
                    null,
                    "XDAgreement.Issue_reporter_user_is_not_selected")
        }

    }

    override fun delete() {
        // Status is set to DECLINED before putAgreement so the remote side receives it. Any
        // Throwable from the remote call is only logged, so super.delete() always runs.
        try {
            status = XdAgreementStatus.DECLINED
            NHDRest(this).putAgreement()
        } catch (e: Throwable) {
            logger.warn(e, { "Exception on declining agreement" })
        }
        super.delete()
    }

    /**
     * Lookup order: a FIXED_USER policy returns fixedUser even when the login is null. Otherwise a
     * null login gives null. Next comes sharing info for this agreement and uuid, then a user
     * whose full name equals the login. Last, a user is found or created by the login with spaces
     * replaced, for example "Support Bot" becomes "Support_Bot".
     */
    fun resolveUser(uuid: String?, nhdLogin: String?): XdUser? {
        if (userResolutionPolicy == XdUserResolutionPolicy.FIXED_USER) return fixedUser

        if (nhdLogin == null) return null

        XdUserSharingInfo.filter { it.agreement.eq(this@XdAgreement).and(it.uuid.eq(uuid)) }.firstOrNull()?.let {
            return it.user
        }

        val ytLogin = nhdLogin.replace(" ", "_")
        logger.info { "try to find user by login '$ytLogin' " }

        var user: XdUser? = XdUser.filter { it.fullName.eq(nhdLogin) }.firstOrNull()

        if (user == null) {
            user = UserUtil.findOrCreateAndImport(ytLogin, "", PasswordGenerator.generate(), nhdLogin)
            logger.info { "user identified '${user.entity.toIdString()}' " }
            // A newly created user is flushed at once, before the sharing record that links to it
            // is written.
            if (user.isNew) flush()
        }

        // Saving the uuid here lets a later call with the same uuid return at the sharing-info
        // lookup.
        XdUserSharingInfo.findOrNew(user, this).uuid = uuid

        return user
    }

}
