/* Stand-in for the host's API (jetbrains.charisma.customfields.simple.common): simple fields. */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.exodus.entitystore.Entity

class SimpleCustomFieldType<T> : CustomFieldType() {
    fun setValue(issue: Entity, prototype: Entity, value: T) = issue.setProperty("cf:" + prototype.getProperty("name"), value)
}
