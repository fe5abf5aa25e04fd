/* Stand-in for the host's API (jetbrains.youtrack.core.persistent.issue): projects and issues. */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.workflow.exceptions.WorkflowException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var issueCount by xdIntProp()

    val fields get() = XdProjectCustomField.filter { it.project eq this@XdProject }.toList()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer) {
        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit): XdIssue = new {
            this.reporter = reporter
            this.project = project
            project.issueCount += 1
            numberInProject = project.issueCount
            created = System.currentTimeMillis()
            init()
        }
    }

    var summary by xdStringProp()
    var description by xdStringProp()
    var reporter by xdLink1<XdIssue, XdUser>(XdUser)
    var project by xdLink1<XdIssue, XdProject>(XdProject)
    var numberInProject by xdIntProp()
    var created by xdLongProp()
    var usesMarkdown by xdBooleanProp()

    val idReadable: String get() = "${project.shortName}-$numberInProject"
    val permittedGroup get() = XdMutableQuery<XdUserGroup>(entity, "permittedGroup")

    /** The host's workflow: each project field named in the setting host.requiredFields needs a value. */
    override fun beforeFlush() {
        val required = System.getProperty("host.requiredFields").orEmpty().split(",").map { it.trim() }
        project.fields.filter { it.prototype.name in required && !it.hasValue(this) }.forEach {
            throw WorkflowException(null, "required-fields", LocalizationObject("FieldRequiredException.{0}_is_required", arrayOf(it.prototype.name)))
        }
    }
}
