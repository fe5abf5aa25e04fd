/* Stand-in for the host's API (jetbrains.youtrack.gaprest.exception): a refusal answered with a localized message. */
package jetbrains.youtrack.gaprest.exception

class LocalizedFieldException(val field: String, val entityClass: Class<*>, val value: Any?, val messageKey: String) : RuntimeException(messageKey)
