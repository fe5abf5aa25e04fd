package jetbrains.youtrack.zendesk.rest.integration

import jetbrains.youtrack.zendesk.persistent.XdAgreement

val TICKET_SHARING_TOKEN_HEADER = "X-Ticket-Sharing-Token"
/**
 * The agreement's "<uuid>:<access key>", sent with each push and expected on each request.
 */
val XdAgreement.sharingToken get() = "$uuid:$accessKey"
/**
 * Whether the token is the agreement's sharing token; an agreement without a key accepts none.
 */
fun XdAgreement.acceptsSharingToken(token: String?) = accessKey != null && token == sharingToken
val TICKET_SHARING_VERSION = "1"
val TICKET_SHARING_VERSION_HEADER = "X-Ticket-Sharing-Version"
/**
 * The version value wrapped as a one-element list of header values.
 */
val TICKET_SHARING_VERSION_HEADER_VALUE = listOf(TICKET_SHARING_VERSION)
