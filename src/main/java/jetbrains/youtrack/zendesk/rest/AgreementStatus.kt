/*
 * Exposes the persistent agreement status enum to the REST layer as an entity backed by
 * XdAgreementStatus.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus

class AgreementStatus : EnumXdEntity() {

    override val xdEntity: XdAgreementStatus by entityDelegate()
}
