package jetbrains.youtrack.zendesk

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.AbstractNotificationGroup

/**
 * Looks the bean up by name on every call; the cast throws if that bean has a different type.
 */
fun getTicketSharingInfoService(): TicketSharingInfoService = ServiceLocator.getBean("ticketSharingInfoService") as TicketSharingInfoService

fun getZendeskIssueLinksProvider(): ZendeskIssueLinksProvider = ServiceLocator.getBean("zendeskIssueLinksProvider") as ZendeskIssueLinksProvider

fun getZendeskGroup(): AbstractNotificationGroup = ServiceLocator.getBean("zendeskGroup") as AbstractNotificationGroup
