/* Stand-in for the host's API (jetbrains.youtrack.api.commands). */
package jetbrains.youtrack.api.commands

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue

interface ICommandList {
    fun execute(silent: Boolean)
    fun hasErrors(): Boolean
}

interface CommandService {
    fun parse(command: String, issue: XdIssue): ICommandList
}

val commandService: CommandService get() = ServiceLocator.getBean("commandService") as CommandService
