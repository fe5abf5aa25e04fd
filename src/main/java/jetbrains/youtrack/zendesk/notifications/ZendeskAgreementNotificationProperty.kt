package jetbrains.youtrack.zendesk.notifications

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import org.springframework.stereotype.Component

/**
 * The notification variable "agreement": an agreement, shown to templates as a ZendeskAgreementDTO.
 */
@Component("agreementNotificationProperty")
public class ZendeskAgreementNotificationProperty : NotificationDataProperty<ZendeskAgreementDTO>("agreement") {
  public override fun toTemplateValue(value: Any): Any? {
    return if (value is XdAgreement) ZendeskAgreementDTO(value) else value
  }
}
