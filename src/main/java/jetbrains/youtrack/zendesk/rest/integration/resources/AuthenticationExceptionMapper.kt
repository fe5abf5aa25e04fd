/*
 * Maps AuthenticationException to a 401 Unauthorized response carrying one extra header,
 * "X-Ticket-Sharing", on top of the headers the base mapper supplies.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import java.util.HashMap
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper
import org.springframework.stereotype.Component

@Provider
@Component
class AuthenticationExceptionMapper : BaseExceptionMapper<AuthenticationException>(AuthenticationException::class.java) {

	override fun getStatus(exception: AuthenticationException): Response.StatusType = Response.Status.UNAUTHORIZED

	/**
	 * Copies the base headers into a new map before adding the entry, so the map returned by super
	 * is not changed; the added entry overwrites any base header with the same name.
	 */
	override fun getHeaders(exception: AuthenticationException?): MutableMap<String, Any> {
		val result = HashMap<String, Any>()
		result.putAll(super.getHeaders(exception))
		result[WWW_AUTHENTIFICATE_HEADER] = WWW_AUTHENTIFICATE_HEADER_VALUE
		return result
	}

	companion object {
		private const val WWW_AUTHENTIFICATE_HEADER = "WWW-Authentificate"
		private const val WWW_AUTHENTIFICATE_HEADER_VALUE = "X-Ticket-Sharing"
	}
}
