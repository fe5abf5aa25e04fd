/* Stand-in for the maker's persistence library (kotlinx.dnq.util). */
package kotlinx.dnq.util

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity

/** The value of [property], or null where it is unset. */
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = try {
    property.get(this)
} catch (e: RuntimeException) {
    null
}
