/* Stand-in for the host's API (jetbrains.mps.webr.rpc.rest.provider.exception): exception mappers. */
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import mu.KotlinLogging

class RESTNotFoundException(message: String) : NotFoundException(message)

abstract class BaseExceptionMapper<E : Throwable>(private val type: Class<E>) : ExceptionMapper<E> {
    abstract fun getStatus(exception: E): Response.StatusType

    open fun getHeaders(exception: E?): MutableMap<String, Any> = HashMap()

    open fun logError(exception: E, status: Response.StatusType?) {
        if (shouldPrintStacktrace(status)) logger.warn(exception) { "REST exception: ${exception.message}" }
    }

    fun shouldPrintStacktrace(status: Response.StatusType?) = status?.family != Response.Status.Family.SUCCESSFUL

    override fun toResponse(exception: E): Response {
        val status = getStatus(exception)
        logError(exception, status)
        return Response.status(status).apply { getHeaders(exception).forEach { (k, v) -> header(k, v) } }.build()
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
