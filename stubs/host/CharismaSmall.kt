/* Stand-in for the host's API (jetbrains.charisma.persistence.customfields): the job processor for user actions. */
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.core.execution.JobProcessorAdapter

val userActionJobProcessor = JobProcessorAdapter("user-actions")
