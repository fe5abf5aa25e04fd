/* Stand-in for the host's API (jetbrains.youtrack.api.workflow). */
package jetbrains.youtrack.api.workflow

class WorkflowUILogicException(message: String) : RuntimeException(message)
