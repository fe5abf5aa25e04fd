package jetbrains.youtrack.zendesk.persistent

import java.io.InputStream

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.userFields
import jetbrains.charisma.service.watchFolderService
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.zendesk.ticketSharingInfoService

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/**
 * Links one shared helpdesk ticket to a project issue and agreement, and keeps the issue's tags in
 * step with the ticket's tag names when the agreement enables tag sync.
 */
class XdTicketSharingInfo(entity: Entity) : HelpdeskSupport(entity) {

    companion object : XdNaturalEntityType<XdTicketSharingInfo>("TicketSharingInfo", LegacyStoreContainer) {
        const val INFO_TO_ISSUE_ASSOCIATION_NAME: String = "NHD_shared_issue"
        const val ISSUE_TO_INFO_ASSOCIATION_NAME: String = "NHD_ticket_sharing_info"
        const val COMMENT_UUID_PROPERTY_NAME: String = "NHD_comment_uuid"
        const val OPEN_STATUS: String = "open"

        /**
         * Holds the four status strings; OPEN_STATUS is one of them.
         */
        val AVAILABLE_STATUSES = hashSetOf(
                "new",
                "open",
                "pending",
                "solved")

        /**
         * Sets the agreement before running init, so init code can already read agreement and
         * senderUrl.
         */
        fun new(agreement: XdAgreement, init: XdTicketSharingInfo.() -> Unit): XdTicketSharingInfo = new {
            this.agreement = agreement
            init()
        }
    }

    override var uuid: String? by xdStringProp()

    var originalId: Int by xdIntProp()
    /**
     * Deleting the agreement cascades to delete this sharing info.
     */
    var agreement: XdAgreement by xdLink1(XdAgreement, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * Deleting this info only clears the link; deleting the issue deletes this info.
     */
    var issue: XdIssue by xdLink1(
            XdIssue::ticketInfo,
            INFO_TO_ISSUE_ASSOCIATION_NAME,
            ISSUE_TO_INFO_ASSOCIATION_NAME,
            onDelete = OnDeletePolicy.CLEAR,
            onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Always delegates to the agreement, so it requires the agreement link to be set.
     */
    override val senderUrl: String
        get() = agreement.senderUrl

    var commentMappedToDescriptionUuid by xdStringProp()
    var processedComments: InputStream? by xdBlobProp()
    var updatedByNhd by xdLongProp()

    public fun getOrCreateCommentUuid(comment: XdIssueComment): String {
        return ticketSharingInfoService.findOrCreateCommentUUID(this, comment)
    }

    public fun getProcessedComments(): Collection<String> {
        return ticketSharingInfoService.getProcessedComments(this)
    }

    public var status: String?
        get() = ticketSharingInfoService.getTicketStatus(this)
        set(status) {
            ticketSharingInfoService.setTicketStatus(this, status)
        }

    public var tags: List<String>?
        get() {
            if (!agreement.syncTags) {
                return emptyList()
            }
            val owner: XdUser = getTagsOwner()
            // Shows only tags the owner may see and drops the owner's star tag. Passing through
            // toSet removes duplicate names, so two visible tags both named "bug" yield a single
            // "bug".
            return watchFolderService.applyTagPermissions(issue.tags, owner).exclude(starService.findStar(owner)).asSequence().map { it.name }.toSet().toList()
        }
        set(tagNames: List<String>?) {
            if (!agreement.syncTags) {
                return
            }
            // Star names are dropped and duplicates merged. A null list becomes an empty set,
            // which removes every visible non-star tag from the issue.
            val tagSet = tagNames
                    ?.filter { it != starService.starName }
                    ?.toSet()
                    ?: emptySet()

            val owner: XdUser = getTagsOwner()

            // tag changes are made on behalf of the tags owner
            try {
                // The finally block unsets this temporary principal even if a tag change throws.
                principalManager.setTemporaryServerPrincipal(owner.entity)

                val existingTags = watchFolderService.applyTagPermissions(issue.tags)
                        .asSequence()
                        .filter { it.name != starService.starName }
                        .toSet()

                // Diffs by name: existing {a, b} with incoming [b, c] adds c and removes a,
                // leaving b untouched.
                val tagsToAdd = tagSet.minus(existingTags.map { it.name })
                val tagsToRemove = existingTags.filter { tagSet.contains(it.name).not() }

                tagsToRemove.forEach { tag -> tag.untagIssue(issue) }
                // Reuses the owner's tag by name; otherwise findOrCreate is called, and the
                // permitted group, if any, is shared on whatever tag it returns.
                tagsToAdd.forEach { tagName ->
                    val tag = XdIssueTag.find(owner, tagName) ?: XdIssueTag.findOrCreate(
                        owner,
                        tagName
                    )?.apply {
                        agreement.permittedGroup?.let { userGroup -> shareWith(userGroup) }
                    }

                    // findOrCreate may return null, in which case the name is skipped silently.
                    if (tag != null) {
                        issue.tags.add(tag)
                    }
                }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        }

    private fun getTagsOwner(): XdUser {
        // The first assignee owns the tags; if the issue has none, the project leader is used
        // instead.
        var owner = userFields.getIssueAssignees(issue).firstOrNull()

        if (owner == null) {
            // With no assignee, the agreement must have a project, or the !! throws.
            owner = agreement.project!!.leader
        }

        return owner
    }

    override fun destructor() {
        super.destructor()

        // getSafe lets a missing issue link skip the cleanup instead of failing. When the link is
        // set, every comment on the shared issue that carries the comment UUID property has
        // zendeskCommentUUID cleared.
        getSafe(XdTicketSharingInfo::issue)?.let { sharedIssue ->
            sharedIssue.comments.query(PropertyNotNull(COMMENT_UUID_PROPERTY_NAME)).asSequence()
                    .forEach { comment -> comment.zendeskCommentUUID = null }
        }
    }

    /**
     * Returns the first comment whose UUID property equals uuid, or null when no comment matches.
     */
    public fun findCommentByUuid(uuid: String): XdIssueComment? {
        return issue.comments
                .query(PropertyEqual(COMMENT_UUID_PROPERTY_NAME, uuid))
                .firstOrNull()
    }
}
