/* Stand-in for the host's API (jetbrains.charisma.customfields.persistence): a project's custom fields. */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

open class CustomFieldType

/** A field; a bundle field's values are links of the issue, a simple field's value a property of it. */
class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var isBundle by xdBooleanProp()

    val type: CustomFieldType get() = if (isBundle) BundleCustomFieldType() else SimpleCustomFieldType<Any>()
    val storedName get() = "cf:$name"

    fun getValues(issue: XdIssue): List<XdBundleElement>? = issue.entity.getLinks(storedName).map { it.toXd() }
    fun setValue(issue: XdIssue, value: XdBundleElement) = setValues(issue, listOf(value))
    fun setValues(issue: XdIssue, values: List<XdBundleElement>) {
        issue.entity.getLinks(storedName).forEach { issue.entity.deleteLink(storedName, it) }
        values.forEach { issue.entity.addLink(storedName, it.entity) }
    }
}

class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var project by xdLink1<XdProjectCustomField, XdProject>(XdProject)
    var prototype by xdLink1<XdProjectCustomField, XdCustomFieldPrototype>(XdCustomFieldPrototype)
    var bundle by xdLink1<XdProjectCustomField, XdFieldBundle>(XdFieldBundle)

    val name get() = prototype.name
    val bundleEntity: Entity? get() = entity.getLink("bundle")

    fun createValueFromString(value: String): Any = value

    fun hasValue(issue: XdIssue) = if (prototype.isBundle) issue.entity.getLinks(prototype.storedName).isNotEmpty() else issue.entity.getProperty(prototype.storedName) != null
}

fun getProjectCustomField(project: XdProject, name: String): XdProjectCustomField? =
        XdProjectCustomField.filter { (it.project eq project) && (it.prototype.name eq name) }.firstOrNull()
