package jetbrains.youtrack.zendesk.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationCase

/**
 * Resolves the bean registered under "zendeskBadCommand" on each read.
 */
public val zendeskBadCommandNotificationCase: NotificationCase
  get() {
    return ServiceLocator.getBean("zendeskBadCommand") as NotificationCase
  }
