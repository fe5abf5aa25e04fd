/*
 * Supplies a JAX-RS status type for codes that Response.Status lacks, currently only 422.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.core.Response

enum class ResponseStatus(private val code: Int, private val reason: String) : Response.StatusType {

	UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

	override fun getStatusCode() = code

	override fun getReasonPhrase() = toString()

	override fun toString() = reason

	/**
	 * Family comes from the hundreds digit: 422 / 100 = 4 gives CLIENT_ERROR, and any code outside
	 * 100–599 gives OTHER.
	 */
	override fun getFamily() = when (code / 100) {
		1 -> Response.Status.Family.INFORMATIONAL
		2 -> Response.Status.Family.SUCCESSFUL
		3 -> Response.Status.Family.REDIRECTION
		4 -> Response.Status.Family.CLIENT_ERROR
		5 -> Response.Status.Family.SERVER_ERROR
		else -> Response.Status.Family.OTHER
	}
}
