/*
 * Exposes three Spring beans as top-level properties; each getter looks its bean up by name
 * through ServiceLocator on every access and casts it to the declared type.
 */
package jetbrains.youtrack.zendesk

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.AbstractNotificationGroup

val ticketSharingInfoService: TicketSharingInfoService get() = ServiceLocator.getBean("ticketSharingInfoService") as TicketSharingInfoService

val zendeskIssueLinksProvider: ZendeskIssueLinksProvider get() = ServiceLocator.getBean("zendeskIssueLinksProvider") as ZendeskIssueLinksProvider

val zendeskGroup: AbstractNotificationGroup get() = ServiceLocator.getBean("zendeskGroup") as AbstractNotificationGroup
