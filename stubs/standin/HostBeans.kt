/* The host stand-in: the beans that the host gives the plug-in, and the host's commands. */
package standin.host

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.NotificationProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans {
    @Bean open fun integrationsJobProcessor() = JobProcessorAdapter("integrations")
    @Bean open fun commandService(): CommandService = HostCommandService()
    @Bean open fun notificationProvider() = object : NotificationProvider {}
    @Bean open fun modelMetaData() = ModelMetaData()
    @Bean open fun eventsMultiplexer() = object : IEventsMultiplexer {}
}

/** Commands are "<field name> <value>" pairs; a pair that names no field of the issue's project is an error. */
class HostCommandService : CommandService {
    override fun parse(command: String, issue: XdIssue): ICommandList = CommandList(command, issue)
}

class CommandList(val text: String, private val issue: XdIssue) : ICommandList {
    /**
     * Only whitespace-separated "field value" word pairs are understood here, so a value alone or
     * a multi-word name is an error; the host's real command language accepts those forms.
     */
    private val pairs = text.trim().split(Regex("\\s+")).chunked(2).map { it to getProjectCustomField(issue.project, it[0]) }
    val errors: List<String> = pairs.filter { (words, field) -> words.size < 2 || field == null }.map { (words, _) -> "Unknown command: ${words.joinToString(" ")}" }

    override fun hasErrors() = errors.isNotEmpty()

    override fun execute(silent: Boolean) {
        pairs.forEach { (words, field) -> if (words.size == 2 && field != null) setValue(field, words[1]) }
    }

    private fun setValue(field: XdProjectCustomField, value: String) {
        if (field.prototype.isBundle) {
            field.prototype.setValue(issue, field.bundle.findElement(value) ?: field.bundle.createElement(value))
        } else {
            SimpleCustomFieldType<Any>().setValue(issue.entity, field.prototype.entity, value)
        }
    }

    override fun toString() = if (hasErrors()) "$text (${errors.joinToString("; ")})" else text
}
