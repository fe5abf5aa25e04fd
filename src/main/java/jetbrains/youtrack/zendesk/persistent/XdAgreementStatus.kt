/*
 * Persisted enum entity type "AgreementStatus" in the legacy store, with four fixed values:
 * PENDING, ACCEPTED, DECLINED and INACTIVE.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdAgreementStatus(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdAgreementStatus>("AgreementStatus", LegacyStoreContainer) {
        val PENDING by enumField { }
        val ACCEPTED by enumField { }
        val DECLINED by enumField { }
        val INACTIVE by enumField { }
    }
}
