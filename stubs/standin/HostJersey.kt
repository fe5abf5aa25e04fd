/* The host stand-in: how it serves the plug-in's REST resources with Jersey. */
package standin.host

import java.util.Base64
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.DynamicFeature
import javax.ws.rs.container.PreMatching
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider
import jetbrains.exodus.entitystore.Store
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.AnnotationFilterConfig
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import kotlinx.dnq.flush
import mu.KotlinLogging
import org.springframework.context.ApplicationContext
import webr.framework.controller.BaseApplication
import webr.framework.controller.Request

private val logger = KotlinLogging.logger {}

private const val BACKUP_ATTRIBUTE = "ZENDESK_BROKEN_ENTITY_REPRESENTATION"

/** Makes the request current, takes its HTTP Basic login as the user, and logs the kept body of an error answer. */
@PreMatching
class RequestContextFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        BaseApplication.setRequest(Request(request.method, request.uriInfo.requestUri.path))
        principalManager.unsetTemporaryServerPrincipal()
        val basic = request.getHeaderString("Authorization")?.takeIf { it.startsWith("Basic ") }
        principalManager.setRequestUser(basic?.let { String(Base64.getDecoder().decode(it.substring(6))).substringBefore(':') })
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        if (response.status >= 400) {
            BaseApplication.getRequest().getAttribute(BACKUP_ATTRIBUTE)?.takeIf { it != "" }?.let {
                logger.warn { "${request.method} ${request.uriInfo.requestUri.path} answered ${response.status}; request body: $it" }
            }
        }
    }
}

/** Runs a resource in a transaction that lasts when the answer succeeds and is dropped on an error answer. */
class TransactionFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        Store.transaction?.let { Store.end(it) }
        Store.begin()
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val txn = Store.transaction ?: return
        try {
            if (response.status < 400) flush()
        } catch (e: Exception) {
            logger.error(e) { "can't commit ${request.method} ${request.uriInfo.requestUri.path}" }
            response.status = 500
            response.entity = e.message
        } finally {
            Store.end(txn)
        }
    }
}

/** Puts the transaction on @Transactional resources and each AnnotationFilterConfig's filter on the resources that carry its annotation. */
class AnnotationFilters(private val context: ApplicationContext) : DynamicFeature {
    override fun configure(resourceInfo: ResourceInfo, feature: FeatureContext) {
        fun has(annotation: Class<out Annotation>) = resourceInfo.resourceClass.isAnnotationPresent(annotation) || resourceInfo.resourceMethod.isAnnotationPresent(annotation)
        if (has(Transactional::class.java)) feature.register(TransactionFilter())
        context.getBeansOfType(AnnotationFilterConfig::class.java).values.filter { has(it.annotation) }.forEach { feature.register(it.filter) }
    }
}

/** Turns a @Transformer("name") path parameter into an entity through the reader of that name. */
class TransformerParams(private val context: ApplicationContext) : ParamConverterProvider {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> getConverter(rawType: Class<T>, genericType: java.lang.reflect.Type?, annotations: Array<out Annotation>): ParamConverter<T>? {
        val name = annotations.filterIsInstance<Transformer>().firstOrNull()?.value ?: return null
        return object : ParamConverter<T> {
            private val reader get() = context.getBeansOfType(TransformerStringReader::class.java).values.first { it.name == name }
            override fun fromString(value: String) = reader.fromString(value) as T
            override fun toString(value: T) = value.toString()
        }
    }
}

/** Answers what no mapper of the plug-in takes: a refusal with its localized message as 400, anything else as 500. */
class HostExceptionMapper : ExceptionMapper<Throwable> {
    override fun toResponse(exception: Throwable): Response = when (exception) {
        is WebApplicationException -> exception.response
        is LocalizedFieldException -> Response.status(400).type(MediaType.TEXT_PLAIN).entity(localizer.localizedMsg(exception.messageKey)).build()
        else -> {
            logger.error(exception) { "request failed" }
            Response.serverError().type(MediaType.TEXT_PLAIN).entity(exception.toString()).build()
        }
    }
}
