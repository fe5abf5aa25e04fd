/*
 * Builds the ticket payload that NHDRest.putTicket sends, copying fields from an
 * XdTicketSharingInfo and its issue. The no-arg constructor lets serializers create an empty
 * instance. The secondary constructor leaves every field null when ticketInfo is null. Users are
 * wrapped as NHDUser through XdUserSharingInfo.findOrNew, scoped to the ticket's agreement.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.persistent.requestedAt

import kotlinx.dnq.query.asSequence

@XmlRootElement(name = "ticket")
@XmlType(name = "NHDTicket")
class NHDTicket() {

    constructor(ticketInfo: XdTicketSharingInfo?, ignoreStatus: Boolean) : this() {
        uuid = ticketInfo?.uuid
        original_id = ticketInfo?.originalId
        subject = ticketInfo?.issue?.summary
        requested_at = ticketInfo?.issue?.requestedAt
        // With ignoreStatus set, status stays null even when ticketInfo has a status.
        status = if (ignoreStatus) null else ticketInfo?.status

        requester = ticketInfo?.let {
            NHDUser(XdUserSharingInfo.findOrNew(it.issue.reporter, it.agreement))
        }
        current_actor = ticketInfo?.let {
            // The current actor is whoever is logged in when the payload is built, not the issue's
            // reporter.
            NHDUser(XdUserSharingInfo.findOrNew(xdLoggedInUser, it.agreement))
        }
        // only comments the reporter is allowed to read are shared
        comments = ticketInfo?.let { info ->
            val issue = info.issue
            // Each remaining comment is paired with a uuid from getOrCreateCommentUuid on the
            // sharing info, and toList makes the payload hold a plain list.
            issue.comments
                    .asSequence()
                    .filter { it.isAccessible(Operation.READ, issue.reporter) }
                    .map { NHDComment(it, info.getOrCreateCommentUuid(it), info.agreement) }
                    .toList()
        }
        // A present ticket always gets an empty custom_fields object rather than null.
        custom_fields = ticketInfo?.let { NHDCustomFields(mapOf()) }
        tags = ticketInfo?.tags
    }

    @XmlElement(name = "uuid")
    var uuid: String? = null

    @XmlElement(name = "original_id")
    var original_id: Int? = null

    @XmlElement(name = "subject")
    var subject: String? = null

    @XmlElement(name = "requested_at")
    var requested_at: String? = null

    @XmlElement(name = "status")
    var status: String? = null

    @XmlElement(name = "requester")
    var requester: NHDUser? = null

    @XmlElement(name = "current_actor")
    var current_actor: NHDUser? = null

    @XmlElement(name = "comments")
    var comments: List<NHDComment>? = null

    @XmlElement(name = "custom_fields")
    var custom_fields: NHDCustomFields? = null

    @XmlElement(name = "tags")
    var tags: List<String>? = null

}
