/* Stand-in for the host's API (jetbrains.gap.resource.metadata): scalar fields of REST entities. */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty

/** A field: read from the request's values where given, else from the store. */
open class Field<T>(private val fromJson: (Any?) -> T?) {
    operator fun provideDelegate(thisRef: Entity, property: KProperty<*>): Field<T> {
        thisRef.fields[property.name] = this
        return this
    }

    @Suppress("UNCHECKED_CAST")
    open fun get(thisRef: Entity, name: String): T? = thisRef.values?.let { fromJson(it[name]) } ?: thisRef.read(name) as T?

    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = get(thisRef, property.name)
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) = thisRef.write(property.name, value)
}

fun string() = Field { it as String? }

fun boolean() = Field { it as Boolean? }
