/*
 * Persistent record pairing one user with one agreement in the legacy store. findOrNew reuses an
 * existing pair or creates a new record with a fresh uuid, and senderUrl is read from the linked
 * agreement.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdUserSharingInfo(entity: Entity) : HelpdeskSupport(entity) {
    companion object : XdNaturalEntityType<XdUserSharingInfo>("UserSharingInfo", LegacyStoreContainer) {
        /**
         * Returns the first match if several exist; otherwise it sets both required links and then
         * calls generateAndSetUUID.
         */
        fun findOrNew(user: XdUser, agreement: XdAgreement) =
                filter {
                    (it.user eq user) and (it.agreement eq agreement)
                }.firstOrNull()
                        ?: new {
                            this.user = user
                            this.agreement = agreement
                            generateAndSetUUID()
                        }
    }

    override var uuid: String? by xdStringProp()
    /**
     * Deleting the linked user or agreement also deletes this record.
     */
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var agreement: XdAgreement by xdLink1(XdAgreement, onTargetDelete = OnDeletePolicy.CASCADE)
    override val senderUrl: String
        get() = agreement.senderUrl
}
