/*
 * Defines the Zendesk workflow-error notification case, registered as the Spring bean
 * "zendeskWorkflow" under zendeskGroup. The framework reads its header, asks getTemplateId for a
 * template file per channel, and offers the properties from getAvailableVariables to templates.
 * The case mirrors the bad-command case but adds an exception property. For previews,
 * extendWithTestData fills a NotificationData with a parsed sample command, the first stored
 * agreement, an in-memory ticket and a sample WorkflowException, so a preview needs at least one
 * XdAgreement to exist. The top-level getter at the end returns this bean by name.
 */
package jetbrains.youtrack.zendesk.notifications

import jetbrains.charisma.workflow.exceptions.WorkflowException
import jetbrains.mps.internationalization.runtime.LocalizationObject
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
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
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
 * This bean name is the string the top-level zendeskWorkflowNotificationCase getter looks up, so
 * the two must stay equal.
 */
@Component(value = "zendeskWorkflow")
public class ZendeskWorkflowNotificationCase : AbstractNotificationCase("zendeskWorkflow", "ZendeskWorkflowNotificationCase.title", "ZendeskWorkflowNotificationCase.description") {
  public override val parent: NotificationGroup?
    get() {
      return zendeskGroup
    }

  /**
   * The header object is created once, on first access, but its value is localized again on each
   * read. It shares the "ZD_ADM" alias with the bad-command case.
   */
  public override val header: NotificationHeader by lazy {
    object: NotificationHeader {
      public override val value: String
        get() {
          return localizer.localizedMsg("ZendeskNotifications.Workflow_Errors")
        }

      public override val alias: String
        get() {
          return "ZD_ADM"
        }

    }
  }

  /**
   * The when has no else branch, so it compiles only while these three branches cover every
   * NotificationComponentType. Adding a type means adding a template name here.
   */
  public override fun getTemplateId(type: NotificationComponentType): String {
    return when (type) {
      NotificationComponentType.EMAIL_SUBJECT -> "zendesk_workflow_subject.ftl"
      NotificationComponentType.EMAIL_BODY -> "zendesk_workflow_email.ftl"
      NotificationComponentType.JABBER_BODY -> "zendesk_workflow_jabber.ftl"
    }
  }

  /**
   * The sample command is parsed against the preview issue before the agreement check. With no
   * XdAgreement stored, the method throws IllegalArgumentException after that parse, before
   * writing anything to data.
   */
  public override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
    val issue: XdIssue = previewTestDataBuilder.getIssue()
    val list: ICommandList = commandService.parse("test wrong command", issue)
    val agreement = XdAgreement.all().firstOrNull()
    if (agreement == null) {
      throw IllegalArgumentException("There is no zendesk integration set up")
    }
    // The recipient is stored as its underlying entity rather than the XdUser wrapper.
    data.set(recipientNotificationProperty, recipient.entity)
    data.set(commandListNotificationProperty, list)
    // Only the first agreement returned by the query is used, even when several integrations
    // exist.
    data.set(agreementNotificationProperty, ZendeskAgreementDTO(agreement))
    // This in-memory ticket gives templates an id of 123456, read as "123456" through
    // ZendeskTicketDTO.original_id, and the subject "ticket subject".
    val ticket: NHDTicket = NHDTicket()
    ticket.original_id = 123456
    ticket.subject = "ticket subject"
    val requester: NHDUser = NHDUser()
    requester.name = "zendesk_user"
    ticket.requester = requester
    data.set(ticketNotificationProperty, ZendeskTicketDTO(ticket))
    // Supplies the extra value this case has over the bad-command case: a WorkflowException naming
    // the workflow "my-workflow" and carrying a localization key with the single argument "xxx".
    // Templates read it through exceptionNotificationProperty.
    data.set(exceptionNotificationProperty, WorkflowException(null, "my-workflow", LocalizationObject("FieldRequiredException.{0}_is_required", arrayOf<Any?>("xxx"))))
  }

  /**
   * These are the six properties templates may reference. This is the bad-command set plus
   * exceptionNotificationProperty, which extendWithTestData fills last.
   */
  public override fun getAvailableVariables(): Set<NotificationDataProperty<*>> {
    return setOf(issueNotificationProperty, recipientNotificationProperty, commandListNotificationProperty, agreementNotificationProperty, ticketNotificationProperty, exceptionNotificationProperty)
  }
}

public val zendeskWorkflowNotificationCase: NotificationCase
  get() {
    return ServiceLocator.getBean("zendeskWorkflow") as NotificationCase
  }
