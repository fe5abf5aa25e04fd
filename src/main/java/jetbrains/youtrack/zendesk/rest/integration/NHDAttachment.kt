/*
 * Serializes an issue attachment as its download URL and file name. Both stay null when the object
 * is built without an attachment.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.main.fileUrl
import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "attchment")
@XmlType(name = "NHDAttachment")
class NHDAttachment(attachment: XdIssueAttachment? = null) {

    @XmlElement(name = "url")
    var url: String? = null

    @XmlElement(name = "filename")
    var filename: String? = null

    init {
        url = attachment?.fileUrl()
        filename = attachment?.name
    }
}
