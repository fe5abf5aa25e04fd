package jetbrains.youtrack.zendesk.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationCase

/**
 * Resolves the bean registered under "zendeskWorkflow" on each read.
 */
public val zendeskWorkflowNotificationCase: NotificationCase
  get() {
    return ServiceLocator.getBean("zendeskWorkflow") as NotificationCase
  }
