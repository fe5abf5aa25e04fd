/*
 * Declares the Zendesk notification group under the bean name "zendeskGroup", with id "zendesk", a
 * localized title key and ordinal 300.
 */
package jetbrains.youtrack.zendesk

import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import org.springframework.stereotype.Component

@Component("zendeskGroup")
class ZendeskNotificationGroup : AbstractNotificationGroup(
        "zendesk",
        "NotificationGroup.Zendesk_group_title"
) {
    override val ordinal: Int
        get() = 300
}
