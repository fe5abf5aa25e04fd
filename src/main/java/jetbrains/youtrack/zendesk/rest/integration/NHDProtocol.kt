package jetbrains.youtrack.zendesk.rest.integration

val TICKET_SHARING_TOKEN_HEADER = "X-Ticket-Sharing-Token"
val TICKET_SHARING_VERSION = "1"
val TICKET_SHARING_VERSION_HEADER = "X-Ticket-Sharing-Version"
/**
 * The version value wrapped as a one-element list of header values.
 */
val TICKET_SHARING_VERSION_HEADER_VALUE = listOf(TICKET_SHARING_VERSION)
