/*
 * Builds links from a YouTrack issue to the Zendesk ticket it came from, using the ticket info
 * attached to the issue. Each ticket URL is made from the agreement's sender URL by swapping
 * "/sharing" for an agent ticket path. When the ticket info or agreement is missing, the URL
 * methods return an empty string. Link labels come from server-locale messages.
 */
package jetbrains.youtrack.zendesk

import jetbrains.charisma.persistent.ExternalIssueLinksProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import org.springframework.stereotype.Service

@Service
class ZendeskIssueLinksProvider : ExternalIssueLinksProvider {
    override val name = "Zendesk"

    /**
     * An issue is accepted only if it has ticket info with a nonzero original id. Without ticket
     * info, the result is false.
     */
    override fun accept(issue: XdIssue) = issue.ticketInfo?.let { it.originalId != 0 } ?: false

    override fun getIssueKey(issue: XdIssue) = "Ticket ${issue.ticketInfo?.originalId}"

    override fun getIssueUrl(issue: XdIssue): String {
        return issue.ticketInfo?.run {
            getIssueUrl(agreement, originalId)
        } ?: ""
    }

    /**
     * For example, a sender URL ending in /sharing with ticket 42 becomes one ending in
     * /agent/tickets/42. If "/sharing" does not occur, the URL comes back unchanged.
     */
    fun getIssueUrl(agreement: XdAgreement, ticketId: Int) =
            agreement.senderUrl.replace("/sharing", "/agent/tickets/$ticketId")

    override fun getCommentsUrl(issue: XdIssue): String {
        return issue.ticketInfo?.agreement?.senderUrl?.replace(
                "/sharing",
                "/agent/tickets/${issue.ticketInfo?.originalId}"
        ) ?: ""
    }

    override fun getCommentsKey(issue: XdIssue): String {
        return localizer.localizedMsgInServerLocale("Zendesk.Shared_ticket_comments_link")
    }

    /**
     * This uses the same replacement as the comments link, with "/events" added to reach the
     * ticket's event history.
     */
    override fun getHistoryUrl(issue: XdIssue): String {
        return issue.ticketInfo?.agreement?.senderUrl?.replace(
                "/sharing",
                "/agent/tickets/${issue.ticketInfo?.originalId}/events"
        ) ?: ""
    }

    override fun getHistoryKey(issue: XdIssue): String {
        return localizer.localizedMsgInServerLocale("Zendesk.Shared_ticket_history_link")
    }
}
