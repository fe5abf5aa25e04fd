/*
 * Exposes the two Zendesk notification data properties as top-level values. Each getter fetches
 * its Spring bean by name on every read and casts it.
 */
package jetbrains.youtrack.zendesk.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator

public val ticketNotificationProperty: ZendeskTicketNotificationProperty
  get() {
    return ServiceLocator.getBean("ticketNotificationProperty") as ZendeskTicketNotificationProperty
  }

public val agreementNotificationProperty: ZendeskAgreementNotificationProperty
  get() {
    return ServiceLocator.getBean("agreementNotificationProperty") as ZendeskAgreementNotificationProperty
  }
