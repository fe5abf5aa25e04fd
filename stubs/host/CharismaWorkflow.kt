/* Stand-in for the host's API (jetbrains.charisma.workflow.exceptions). */
package jetbrains.charisma.workflow.exceptions

import jetbrains.mps.internationalization.runtime.LocalizationObject

class WorkflowException(val rule: Any?, val workflow: String, val localizedMessage: LocalizationObject) : RuntimeException(localizedMessage.toString())
