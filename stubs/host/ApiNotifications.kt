/* Stand-in for the host's API (jetbrains.youtrack.api.notifications): notification cases, groups and their data. */
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

interface NotificationGroup {
    val id: String
}

abstract class AbstractNotificationGroup(override val id: String, val titleKey: String) : NotificationGroup {
    abstract val ordinal: Int
}

interface NotificationHeader {
    val value: String
    val alias: String
}

enum class NotificationComponentType { EMAIL_SUBJECT, EMAIL_BODY, JABBER_BODY }

/** A variable of a notification: how a value given by name turns into what the templates read. */
open class NotificationDataProperty<T>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    open fun toTemplateValue(value: Any): Any? = value as T
}

class NotificationData {
    val values = LinkedHashMap<String, Any?>()

    fun <T> set(property: NotificationDataProperty<T>, value: T) {
        values[property.name] = value
    }
}

interface NotificationCase {
    val id: String
    val parent: NotificationGroup?
    val header: NotificationHeader
    fun getTemplateId(type: NotificationComponentType): String
    fun extendWithTestData(data: NotificationData, recipient: XdUser)
    fun getAvailableVariables(): Set<NotificationDataProperty<*>>
}

abstract class AbstractNotificationCase(override val id: String, val titleKey: String, val descriptionKey: String) : NotificationCase

private class EntityProperty<T : kotlinx.dnq.XdEntity>(name: String) : NotificationDataProperty<Entity>(name) {
    override fun toTemplateValue(value: Any): Any? = (value as? Entity)?.toXd<T>() ?: value
}

val issueNotificationProperty: NotificationDataProperty<Entity> = EntityProperty<XdIssue>("issue")
val recipientNotificationProperty: NotificationDataProperty<Entity> = EntityProperty<XdUser>("recipient")
val commandListNotificationProperty = NotificationDataProperty<ICommandList>("commands")
val exceptionNotificationProperty = NotificationDataProperty<Throwable>("exception")

/** Sample data for previews: a new issue in the first project, which the preview's transaction drops. */
object previewTestDataBuilder {
    fun getIssue(): XdIssue {
        val project = XdProject.all().firstOrNull() ?: throw IllegalStateException("no project")
        return XdIssue.new(principalManager.user, project) { summary = "Sample issue" }
    }
}
