/*
 * Persistent enum entity stored as "UserResolutionPolicy", with exactly two values, FIXED_USER and
 * CREATE_NEW, each declared with an empty enumField initializer.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdUserResolutionPolicy(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserResolutionPolicy>("UserResolutionPolicy", LegacyStoreContainer) {
        val FIXED_USER by enumField {  }
        val CREATE_NEW by enumField {  }
    }
}
