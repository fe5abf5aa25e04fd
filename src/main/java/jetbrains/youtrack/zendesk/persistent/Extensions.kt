/*
 * Adds Zendesk-related persistent properties to issues and comments. It links an issue to at most
 * one ticket sharing info and stores a comment UUID as a raw string property. It also converts
 * between epoch milliseconds and "yyyy-MM-dd HH:mm:ss Z" text, so requestedAt and authoredAt read
 * creation times as strings.
 */
package jetbrains.youtrack.zendesk.persistent

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import java.text.SimpleDateFormat
import java.util.Date

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/**
 * Deleting the issue cascades to its sharing info, while deleting the info only clears this link.
 */
var XdIssue.ticketInfo by xdLink0_1(XdTicketSharingInfo::issue, XdTicketSharingInfo.ISSUE_TO_INFO_ASSOCIATION_NAME, XdTicketSharingInfo.INFO_TO_ISSUE_ASSOCIATION_NAME, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR)

/**
 * A new formatter is built on every access, so callers never share SimpleDateFormat state;
 * formatting uses the JVM default time zone.
 */
private val dateFormatter: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")

// Falls back to the current time when the string can't be parsed
fun String?.toZendeskTimestamp() = try {
    // A null receiver or unparseable text throws here and yields the current time; trailing text
    // after a valid date is ignored.
    dateFormatter.parse(this).time
} catch (exception: Exception) {
    System.currentTimeMillis()
}

fun Long.toZendeskString(): String = dateFormatter.format(Date(this))

/**
 * A comment without the property reads as null.
 */
var XdIssueComment.zendeskCommentUUID: String?
    get() = PrimitiveAssociationSemantics.get(entity, XdTicketSharingInfo.COMMENT_UUID_PROPERTY_NAME, String::class.java, null) as String?
    set(value) {
        PrimitiveAssociationSemantics.set(entity, XdTicketSharingInfo.COMMENT_UUID_PROPERTY_NAME, value, String::class.java)
    }

var XdIssue.requestedAt: String?
    get() = this.created.toZendeskString()
    set(value) {
        // Invalid or null input sets creation time to now.
        this.created = value.toZendeskTimestamp()
    }

val XdIssueComment.authoredAt: String?
    get() = created.toZendeskString()
