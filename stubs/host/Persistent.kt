/* Stand-in for the host's API (jetbrains.youtrack.persistent): comments, tags, attachments, metadata. */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.disk.DiskFileItem

var XdProject.leader: XdUser by xdLink1(XdUser)

val XdIssue.comments: XdQuery<XdIssueComment> get() = XdIssueComment.filter { it.issue eq this@comments }

val XdIssue.tags: XdMutableQuery<XdIssueTag> get() = XdMutableQuery(entity, "tags")

/** A user may read what is not restricted to a group that the user is not in. */
private fun readableBy(group: XdUserGroup?, user: XdUser) = group == null || user.groups.asSequence().contains(group)

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", LegacyStoreContainer) {
        fun new(text: String, issue: XdIssue, author: XdUser, init: XdIssueComment.() -> Unit): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
            created = System.currentTimeMillis()
            init()
        }
    }

    var text by xdStringProp()
    var issue by xdLink1<XdIssueComment, XdIssue>(XdIssue)
    var author by xdLink1<XdIssueComment, XdUser>(XdUser)
    var created by xdLongProp()
    var permittedGroup by xdLink0_1<XdIssueComment, XdUserGroup>(XdUserGroup)
    val attachments get() = XdMutableQuery<XdIssueAttachment>(entity, "attachments")

    fun isAccessible(operation: Operation, user: XdUser) = readableBy(permittedGroup, user)
}

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer) {
        fun find(owner: XdUser, name: String): XdIssueTag? = filter { (it.owner eq owner) && (it.name eq name) }.firstOrNull()

        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? = find(owner, name) ?: new {
            this.owner = owner
            this.name = name
        }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink1<XdIssueTag, XdUser>(XdUser)
    val sharedWith get() = XdMutableQuery<XdUserGroup>(entity, "sharedWith")

    fun shareWith(group: XdUserGroup) = sharedWith.add(group)

    fun untagIssue(issue: XdIssue) = issue.tags.remove(this)
}

class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", LegacyStoreContainer) {
        fun new(file: DiskFileItem, init: XdIssueAttachment.() -> Unit): XdIssueAttachment = new {
            name = file.name
            mimeType = file.contentType
            content = file.inputStream
            init()
        }
    }

    var name by xdRequiredStringProp()
    var mimeType by xdStringProp()
    var content by xdBlobProp()
    var author by xdLink1<XdIssueAttachment, XdUser>(XdUser)
    var permittedGroup by xdLink0_1<XdIssueAttachment, XdUserGroup>(XdUserGroup)

    fun isAccessible(operation: Operation, user: XdUser) = readableBy(permittedGroup, user)
}

/** The host's own records; here, which refactorings were applied. */
class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer) {
        fun get(): XdApplicationMetaData = all().firstOrNull() ?: new {}
    }

    fun isApplied(refactoring: String) = entity.getProperty("applied:$refactoring") == true
    fun markApplied(refactoring: String) = entity.setProperty("applied:$refactoring", true)
}
