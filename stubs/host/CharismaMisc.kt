/* Stand-in for the host's API (jetbrains.charisma.main): scopes, the rule engine, REST helpers, file URLs. */
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlin.properties.ReadOnlyProperty
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import webr.framework.url.UrlUtil

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

open class RuleEngineImpl {
    private val ignored = ThreadLocal.withInitial { false }

    fun isIgnoreThread(): Boolean = ignored.get()
}

fun <T : XdEntity> entityDelegate() = ReadOnlyProperty<DatabaseEntity, T> { thisRef, _ -> thisRef.entity.toXd() }

val gapStoreProvider = Any()

fun XdIssueAttachment.fileUrl(): String = UrlUtil.getRestPathUri("files").addPathElements(xdId).toString()
