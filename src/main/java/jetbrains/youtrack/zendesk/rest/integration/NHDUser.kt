/*
 * Holds a user's sharing uuid and full name as the user element in ticket payloads. The secondary
 * constructor sets only these two fields and leaves role null.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo

@XmlRootElement(name = "user")
@XmlType(name = "NHDUser")
class NHDUser() {

    constructor(userInfo: XdUserSharingInfo?) : this() {
        uuid = userInfo?.uuid
        name = userInfo?.user?.fullName
    }

    @XmlElement(name = "uuid")
    var uuid: String? = null

    @XmlElement(name = "name")
    var name: String? = null

    @XmlElement(name = "role")
    var role: String? = null

}
