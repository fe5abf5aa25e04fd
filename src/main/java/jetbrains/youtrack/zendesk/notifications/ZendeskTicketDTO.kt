/*
 * Wraps an NHDTicket for templates. Both id and original_id read ticket.original_id, as an Int and
 * a String: 123456 yields 123456 and "123456", and null stays null.
 */
package jetbrains.youtrack.zendesk.notifications

import jetbrains.youtrack.zendesk.rest.integration.NHDTicket

public class ZendeskTicketDTO(private val ticket: NHDTicket) {
  public val id: Int?
    get() {
      return ticket.original_id
    }

  public val subject: String?
    get() {
      return ticket.subject
    }

  public val currentActor: String?
    get() {
      return ticket.current_actor?.name
    }

  public val original_id: String?
    get() {
      return ticket.original_id?.toString()
    }
}
