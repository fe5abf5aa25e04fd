/*
 * Base entity for helpdesk integrations: subclasses provide uuid storage and senderUrl, and
 * generateAndSetUUID derives a SHA-1 uuid from the sender URL, entity type and entity id.
 */
package jetbrains.youtrack.zendesk.persistent

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class HelpdeskSupport(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<HelpdeskSupport>(storeContainer = LegacyStoreContainer)

    abstract var uuid: String?

    abstract val senderUrl: String

    fun generateAndSetUUID() {
        // Same URL, type and id always give the same uuid; the entity must already have its id.
        uuid = MessageDigestUtil.sha1(senderUrl + entity.type + entity.toIdString());
    }
}
