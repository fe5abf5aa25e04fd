/*
 * Wraps an XdAgreement for notification templates. Name and command are read through to the
 * agreement on each access, and ticket links are built by zendeskIssueLinksProvider.
 */
package jetbrains.youtrack.zendesk.notifications

import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.zendeskIssueLinksProvider

public class ZendeskAgreementDTO(private val agreement: XdAgreement) {
  public val name: String
    get() {
      return agreement.name
    }

  public val command: String?
    get() {
      return agreement.command
    }

  public fun getTicketUrl(ticketId: Int): String {
    return zendeskIssueLinksProvider.getIssueUrl(agreement, ticketId)
  }
}
