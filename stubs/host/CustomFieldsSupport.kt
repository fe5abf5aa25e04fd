/* Stand-in for the host's API (jetbrains.charisma.customfields.persistence.fields): value bundles. */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdFieldBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle>("FieldBundle", LegacyStoreContainer)

    var name by xdRequiredStringProp()

    val children get() = XdBundleElement.filter { it.bundle eq this@XdFieldBundle }

    fun findElement(name: String): XdBundleElement? = children.filter { it.name eq name }.firstOrNull()

    fun createElement(name: String): XdBundleElement = XdBundleElement.new {
        this.name = name
        bundle = this@XdFieldBundle
    }
}

class XdBundleElement(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundleElement>("BundleElement", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var bundle by xdLink1<XdBundleElement, XdFieldBundle>(XdFieldBundle)
}
