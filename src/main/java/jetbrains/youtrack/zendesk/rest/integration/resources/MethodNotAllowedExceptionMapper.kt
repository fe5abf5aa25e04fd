/*
 * Maps NotAllowedException to 405 Method Not Allowed and replaces the base error logging with a
 * warning that names the current request. The warning goes to the companion KLogging logger and
 * includes the exception.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.NotAllowedException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper
import mu.KLogging
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication

@Provider
@Component
class MethodNotAllowedExceptionMapper : BaseExceptionMapper<NotAllowedException>(NotAllowedException::class.java) {

	override fun getStatus(exception: NotAllowedException): Response.StatusType = Response.Status.METHOD_NOT_ALLOWED

	override fun logError(exception: NotAllowedException, status: Response.StatusType?) {
		// Logs only when shouldPrintStacktrace accepts the status; otherwise nothing is logged.
		// The method and URI are read from the current request via BaseApplication, for example
		// "REST exception for URL: POST /path".
		if (shouldPrintStacktrace(status)) {
			BaseApplication.getRequest().run {
				logger.warn(exception) {
					"REST exception for URL: ${this.method} ${this.requestURI}"
				}
			}
		}
	}

	companion object : KLogging()
}
