package jetbrains.youtrack.zendesk.notifications

import jetbrains.youtrack.zendesk.rest.integration.NHDTicket

public class ZendeskTicketDTO(ticket: NHDTicket) {
  private val ticket: NHDTicket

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
      // Null when the ticket has no current actor.
      return if (ticket.current_actor == null) null else ticket.current_actor!!.name
    }

  /**
   * Same number as id but as text, for example 123456 becomes "123456"; null when unset.
   */
  public val original_id: String?
    get() {
      return if (ticket.original_id == null) null else ticket.original_id.toString()
    }

  init {
    this.ticket = ticket
  }
}
