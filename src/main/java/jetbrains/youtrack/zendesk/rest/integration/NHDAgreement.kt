/*
 * Builds the XML form of a ticket-sharing agreement by copying fields from an XdAgreement at
 * construction. All constructor parameters have defaults, so the no-argument constructor yields an
 * object whose fields are all null, ready to be filled from XML. Every field is nullable, and a
 * missing agreement or missing value simply leaves it null.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.zendesk.persistent.XdAgreement

@XmlRootElement(name = "agreement")
@XmlType(name = "NHDAgreement")
class NHDAgreement(private val agreement: XdAgreement? = null) {

    @XmlElement(name = "uuid")
    var uuid: String? = null

    @XmlElement(name = "name")
    var name: String? = null

    @XmlElement(name = "receiver_url")
    var receiver_url: String? = null

    @XmlElement(name = "sender_url")
    var sender_url: String? = null

    @XmlElement(name = "access_key")
    var access_key: String? = null

    @XmlElement(name = "status")
    var status: String? = null

    @XmlElement(name = "sync_tags")
    var sync_tags: Boolean? = null

    @XmlElement(name = "allows_public_comments")
    var allows_public_comments: Boolean? = null

    @XmlElement(name = "sync_custom_fields")
    var sync_custom_fields: Boolean? = null

    /**
     * The init block never sets this field. It stays null unless a caller assigns it or it is read
     * from XML.
     */
    @XmlElement(name = "current_actor")
    var current_actor: NHDUser? = null

    init {
        uuid = agreement?.uuid
        name = agreement?.name
        receiver_url = agreement?.receiverUrl
        sender_url = agreement?.senderUrl
        access_key = agreement?.accessKey
        // Status is sent as its enum name in lower case, so a name like INACTIVE would become
        // inactive. A missing status yields null.
        status = agreement?.status?.name?.toLowerCase()
        sync_tags = agreement?.syncTags
        allows_public_comments = agreement?.allowsPublicComments
        sync_custom_fields = agreement?.syncCustomFields
    }
}
