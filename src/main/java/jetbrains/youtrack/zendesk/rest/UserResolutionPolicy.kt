/*
 * Wraps the persistent XdUserResolutionPolicy enum value as a REST enum entity, resolved through
 * the entity delegate.
 */
package jetbrains.youtrack.zendesk.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy

class UserResolutionPolicy : EnumXdEntity() {

    override val xdEntity: XdUserResolutionPolicy by entityDelegate()
}
