package jetbrains.youtrack.zendesk.notifications

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.zendesk.rest.integration.NHDTicket
import org.springframework.stereotype.Component

/**
 * The notification variable "ticket": a shared ticket, shown to templates as a ZendeskTicketDTO.
 */
@Component("ticketNotificationProperty")
public class ZendeskTicketNotificationProperty : NotificationDataProperty<ZendeskTicketDTO>("ticket") {
  public override fun toTemplateValue(value: Any): Any? {
    return if (value is NHDTicket) ZendeskTicketDTO(value) else value
  }
}
