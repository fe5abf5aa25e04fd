/*
 * Defines the Zendesk bad-command notification case, registered as the Spring bean
 * "zendeskBadCommand" under zendeskGroup. The notification framework reads its header, asks
 * getTemplateId for a template file per channel, and offers the properties from
 * getAvailableVariables to those templates. For previews, extendWithTestData fills a
 * NotificationData with a parsed sample command, the first stored agreement and an in-memory
 * ticket, so a preview needs at least one XdAgreement to exist. The top-level getter at the end
 * returns this same bean by name.
 */
package jetbrains.youtrack.zendesk.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.rest.integration.NHDTicket
import jetbrains.youtrack.zendesk.rest.integration.NHDUser
import jetbrains.youtrack.zendesk.zendeskGroup
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

/**
 * This bean name is the string the top-level zendeskBadCommandNotificationCase getter looks up, so
 * the two must change together.
 */
@Component(value = "zendeskBadCommand")
public class ZendeskBadCommandNotificationCase : AbstractNotificationCase("zendeskBadCommand", "ZendeskBadCommandNotificationCase.title", "ZendeskBadCommandNotificationCase.description") {
  public override val parent: NotificationGroup?
    get() {
      return zendeskGroup
    }

  /**
   * The object is created once, on first access, but its value getter calls the localizer on every
   * read, so the header text is localized again each time. The alias "ZD_ADM" is the same one the
   * workflow case uses.
   */
  public override val header: NotificationHeader by lazy {
    object: NotificationHeader {
      public override val value: String
        get() {
          return localizer.localizedMsg("ZendeskNotifications.Mapping_command")
        }

      public override val alias: String
        get() {
          return "ZD_ADM"
        }

    }
  }

  /**
   * The when has no else branch, so it compiles only while these branches cover every
   * NotificationComponentType. A new component type needs a template name added here.
   */
  public override fun getTemplateId(type: NotificationComponentType): String {
    return when (type) {
      NotificationComponentType.EMAIL_SUBJECT -> "zendesk_bad_command_subject.ftl"
      NotificationComponentType.EMAIL_BODY -> "zendesk_bad_command_email.ftl"
      NotificationComponentType.JABBER_BODY -> "zendesk_bad_command_jabber.ftl"
    }
  }

  /**
   * The sample command string is parsed against the preview issue before the agreement check. If
   * no XdAgreement exists, the method throws IllegalArgumentException after that parse and before
   * anything is written to data.
   */
  public override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
    val issue: XdIssue = previewTestDataBuilder.getIssue()
    val list: ICommandList = commandService.parse("test wrong command", issue)
    val agreement = XdAgreement.all().firstOrNull()
    if (agreement == null) {
      throw IllegalArgumentException("There is no zendesk integration set up")
    }
    // Stores the recipient's underlying entity, not the XdUser wrapper itself.
    data.set(recipientNotificationProperty, recipient.entity)
    data.set(commandListNotificationProperty, list)
    // Only the first agreement returned by the query is used, so with several integrations the
    // preview shows whichever comes first.
    data.set(agreementNotificationProperty, ZendeskAgreementDTO(agreement))
    // The ticket exists only in memory for the preview. Through ZendeskTicketDTO, its original_id
    // 123456 reads as id 123456 and original_id "123456".
    val ticket: NHDTicket = NHDTicket()
    ticket.original_id = 123456
    ticket.subject = "ticket subject"
    val requester: NHDUser = NHDUser()
    requester.name = "zendesk_user"
    ticket.requester = requester
    data.set(ticketNotificationProperty, ZendeskTicketDTO(ticket))
  }

  /**
   * These are the five properties templates of this case may reference. The two Zendesk ones hold
   * the DTO wrappers built in extendWithTestData.
   */
  public override fun getAvailableVariables(): Set<NotificationDataProperty<*>> {
    return setOf(issueNotificationProperty, recipientNotificationProperty, commandListNotificationProperty, agreementNotificationProperty, ticketNotificationProperty)
  }
}

public val zendeskBadCommandNotificationCase: NotificationCase
  get() {
    return ServiceLocator.getBean("zendeskBadCommand") as NotificationCase
  }
