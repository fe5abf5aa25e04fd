/*
 * Tells the REST database layer that Agreement is the only type it maps, and sets the persistent
 * base class as its supertype.
 */
package jetbrains.youtrack.zendesk.rest

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping

class AgreementTypeMapping : TypeMapping {
  override val allTypes: Collection<Class<out DatabaseEntity>> =
    listOf<Class<out DatabaseEntity>>(
      Agreement::class.java
    )

  override val superType: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
    get() = BasePersistentClassImpl::class.java to Agreement::class.java

  /**
   * Wraps whatever entity it receives as an Agreement, without checking the entity's stored type.
   */
  override fun wrap(it: Entity): DatabaseEntity =
    XodusDatabase.wrap(
      Agreement::class, it
    )
}
