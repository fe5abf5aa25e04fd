/*
 * Keeps Zendesk sharing data pointing at live users and groups when YouTrack merges or deletes
 * them. Each handler queries every sharing info or agreement that refers to the old entity and
 * rewrites that reference in place.
 */
package jetbrains.youtrack.zendesk

import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Component

@Component
class ZendeskMergeHandler : UserMergeHandler, UserGroupMergeHandler {

    override val priority: Int
        get() = 10000

    /**
     * Ownership of sharing infos and the fixed user of agreements both move to the surviving user.
     */
    override fun userMerged(from: XdUser, into: XdUser) {
        XdUserSharingInfo.all().filter {
            it.user eq from
        }.asSequence().forEach {
            it.user = into
        }

        XdAgreement.all().filter {
            it.fixedUser eq from
        }.asSequence().forEach {
            it.fixedUser = into
        }
    }

    /**
     * The successor is not used here. Each affected agreement drops its fixed user and switches
     * its policy to CREATE_NEW, so it never keeps a dangling user reference.
     */
    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        XdAgreement.all().filter {
            it.fixedUser eq deleted
        }.asSequence().forEach {
            it.fixedUser = null
            it.userResolutionPolicy = XdUserResolutionPolicy.CREATE_NEW
        }
    }

    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        XdAgreement.all().filter {
            it.permittedGroup eq from
        }.asSequence().forEach {
            it.permittedGroup = to
        }
    }

    /**
     * Agreements move to the successor group in the same way as for a merge.
     */
    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        groupMerged(deleted, successor)
    }

    /**
     * A group counts as in use while any agreement names it as its permitted group.
     */
    override fun hasUsages(group: XdUserGroup): Boolean {
        return XdAgreement.all().filter {
            it.permittedGroup eq group
        }.isNotEmpty
    }

}
