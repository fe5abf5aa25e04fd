/*
 * Stand-in for the host's API (jetbrains.youtrack.notifications): builds a case's data from its
 * variables, renders its templates with FreeMarker from the classpath folder "templates", and
 * delivers the result to the recipient: logged, and kept in [NotificationService.sent].
 */
package jetbrains.youtrack.notifications

import freemarker.template.Configuration
import java.io.StringWriter
import jetbrains.exodus.entitystore.Store
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import mu.KotlinLogging

interface NotificationProvider

class Notification(val caseId: String, val recipient: String, val subject: String, val body: String, val jabber: String)

class NotificationService {
    private val logger = KotlinLogging.logger {}
    private val templates = Configuration(Configuration.VERSION_2_3_33).apply {
        setClassForTemplateLoading(NotificationService::class.java, "/templates")
    }
    val sent = mutableListOf<Notification>()

    fun notifyCase(case: NotificationCase, recipient: XdUser, issue: XdIssue? = null, fill: (MutableMap<String, Any?>) -> Unit) {
        val given = hashMapOf<String, Any?>("issue" to issue?.entity, "recipient" to recipient.entity)
        fill(given)
        val data = NotificationData()
        case.getAvailableVariables().forEach { property ->
            given[property.name]?.let { data.values[property.name] = property.toTemplateValue(it) }
        }
        deliver(render(case, recipient, data))
    }

    /** The case rendered with its sample data, in a transaction that is dropped afterwards. */
    fun preview(case: NotificationCase, recipient: XdUser): Notification {
        val txn = Store.begin()
        try {
            val data = NotificationData()
            case.extendWithTestData(data, recipient)
            return render(case, recipient, data)
        } finally {
            Store.end(txn)
        }
    }

    private fun render(case: NotificationCase, recipient: XdUser, data: NotificationData): Notification {
        fun text(type: NotificationComponentType) = StringWriter().also { templates.getTemplate(case.getTemplateId(type)).process(data.values, it) }.toString().trim()
        return Notification(case.id, recipient.login, text(NotificationComponentType.EMAIL_SUBJECT), text(NotificationComponentType.EMAIL_BODY), text(NotificationComponentType.JABBER_BODY))
    }

    private fun deliver(notification: Notification) {
        synchronized(sent) { sent.add(notification) }
        logger.info { "to ${notification.recipient}: ${notification.subject}\n${notification.body}" }
    }
}

val notificationService = NotificationService()
