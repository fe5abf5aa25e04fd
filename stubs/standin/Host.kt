/*
 * The host stand-in's start: it does the host's part for the plug-in and no more. An in-memory
 * store, a Spring context over the plug-in's package and the host's beans, the plug-in's listeners,
 * lifecycle and refactorings, a little seed data, and the plug-in's REST resources on localhost:
 * the NHD resources under /rest/, the administration resource under /api/.
 * Settings (system properties): host.port (8080), host.requiredFields (field names the host's
 * workflow requires on every issue).
 */
package standin.host

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import javax.ws.rs.Path
import javax.ws.rs.ext.Provider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.leader
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AnnotationTypeFilter
import webr.framework.controller.BaseApplication

const val PLUGIN_PACKAGE = "jetbrains.youtrack.zendesk"

/** Ids of the seed data. */
class Seed(val root: String, val guest: String, val group: String, val project: String, val statusField: String, val priorityField: String, val textField: String)

class Host(val port: Int, val context: AnnotationConfigApplicationContext, val seed: Seed, private val server: HttpServer) {
    fun stop() {
        server.stop(0)
        context.close()
    }

    companion object {
        fun start(port: Int): Host {
            val context = AnnotationConfigApplicationContext()
            context.register(HostBeans::class.java)
            context.scan(PLUGIN_PACKAGE)
            context.refresh()
            ServiceLocator.context = context
            val seed = transactional { seed() }
            context.getBeansOfType(ServiceLocatorAdapter::class.java).values.forEach { it.onAfterInit() }
            context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
            context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.getRefactorings() }.forEach { refactoring ->
                transactional {
                    val meta = XdApplicationMetaData.get()
                    if (!meta.isApplied(refactoring.getName())) refactoring.apply(meta)
                }
            }

            val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
            BaseApplication.restRoot = "http://localhost:${server.address.port}/rest"
            val rest = application(context)
            val api = application(context)
            val scanner = ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AnnotationTypeFilter(Path::class.java)) }
            scanner.findCandidateComponents(PLUGIN_PACKAGE).map { Class.forName(it.beanClassName) }.forEach { type ->
                val target = if (XodusRootEntitySequenceResource::class.java.isAssignableFrom(type)) api else rest
                val bean = context.getBeanNamesForType(type).firstOrNull()?.let { context.getBean(it) }
                if (bean != null) target.register(bean) else target.register(type)
            }
            server.createContext("/rest", ContainerFactory.createContainer(HttpHandler::class.java, rest))
            server.createContext("/api", ContainerFactory.createContainer(HttpHandler::class.java, api))
            server.start()
            return Host(server.address.port, context, seed, server)
        }

        private fun application(context: AnnotationConfigApplicationContext) = ResourceConfig().apply {
            register(JacksonObjectMapperProvider::class.java)
            register(JacksonFeature::class.java)
            register(RequestContextFilter())
            register(AnnotationFilters(context))
            register(TransformerParams(context))
            register(HostExceptionMapper())
            context.getBeansWithAnnotation(Provider::class.java).values.forEach { register(it) }
        }

        private fun seed(): Seed {
            val root = XdUser.new { login = "root"; fullName = "Root" }
            val guest = XdUser.new { login = "guest"; fullName = "Guest" }
            val group = XdUserGroup.new { name = "Support" }
            val project = XdProject.new { name = "Support"; shortName = "SP"; leader = root }
            fun field(name: String, values: List<String>?) = XdProjectCustomField.new {
                this.project = project
                prototype = XdCustomFieldPrototype.new { this.name = name; isBundle = values != null }
                if (values != null) bundle = XdFieldBundle.new { this.name = name }.also { b -> values.forEach { b.createElement(it) } }
            }
            val status = field("State", listOf("New", "Open", "Pending", "Solved"))
            val priority = field("Priority", listOf("Normal", "Major", "Critical"))
            val text = field("Customer", null)
            return Seed(root.xdId, guest.xdId, group.xdId, project.xdId, status.xdId, priority.xdId, text.xdId)
        }
    }
}

fun main() {
    val host = Host.start(System.getProperty("host.port", "8080").toInt())
    val seed = host.seed
    println("Host started: ${BaseApplication.restRoot} and http://localhost:${host.port}/api")
    println("Seed ids: root=${seed.root} guest=${seed.guest} group=${seed.group} project=${seed.project} " +
            "statusField=${seed.statusField} priorityField=${seed.priorityField} textField=${seed.textField}")
}
