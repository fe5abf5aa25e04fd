/* Stand-in for the host's API (jetbrains.youtrack.core.persistent.user): users and groups. */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()

    val groups get() = XdMutableQuery<XdUserGroup>(entity, "groups")

    override fun toString() = login
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}
