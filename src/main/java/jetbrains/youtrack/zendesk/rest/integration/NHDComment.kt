/*
 * Converts an issue comment into the XML comment sent under a sharing agreement. The caller
 * supplies the uuid. The author is turned into the sharing identity recorded for that agreement.
 * The public flag comes from the agreement's allowsPublicComments setting rather than from the
 * comment, and that flag then decides which attachments go out.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.persistent.authoredAt

import kotlinx.dnq.toXd
import kotlinx.dnq.query.toList

@XmlRootElement(name = "comment")
@XmlType(name = "NHDComment")
class NHDComment(comment: XdIssueComment? = null, _uuid: String? = null, agreement: XdAgreement? = null) {

    @XmlElement(name = "uuid")
    var uuid: String? = null

    @XmlElement(name = "author")
    var author: NHDUser? = null

    @XmlElement(name = "public")
    var public: Boolean? = null

    @XmlElement(name = "body")
    var body: String? = null

    @XmlElement(name = "authored_at")
    var authoredAt: String? = null

    @XmlElement(name = "attachments")
    var attachments: List<NHDAttachment>? = null

    /**
     * Copies the comment's attachment query into a list so it can be filtered and mapped.
     */
    private val XdIssueComment.relatedAttachments: List<XdIssueAttachment>
        get() = this.attachments.toList()

    init {
        uuid = _uuid
        // todo: test
        author = if (comment != null && agreement != null) {
            NHDUser(XdUserSharingInfo.findOrNew(comment.author, agreement))
        } else {
            null
        }
        // This must be assigned before attachments, because the filter below reads public. When
        // public is false or null, every attachment is kept.
        public = agreement?.allowsPublicComments
        body = comment?.text
        authoredAt = comment?.authoredAt
        // public comments only carry attachments that a guest may read
        attachments = comment?.relatedAttachments
                ?.filter { if (public == true) it.isAccessible(Operation.READ, security.guest.toXd<XdUser>()) else true }  // todo: check comment's visibility?
                ?.map { NHDAttachment(it) }
    }
}
