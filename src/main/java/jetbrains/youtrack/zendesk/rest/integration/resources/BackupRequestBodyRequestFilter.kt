/*
 * Reads the whole request body into memory and saves it as a UTF-8 string in a request attribute
 * under REQUEST_ATTRIBUTE_NAME.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import webr.framework.controller.BaseApplication

class BackupRequestBodyRequestFilter : ContainerRequestFilter {

	override fun filter(context: ContainerRequestContext) {

		val stream = ByteArrayOutputStream()
		// The use block closes the original stream once all its bytes are copied, and an empty
		// body yields an empty string attribute.
		context.entityStream.use { it.copyTo(stream) }
		val requestBytes = stream.toByteArray()

		BaseApplication.getRequest()
			.setAttribute(REQUEST_ATTRIBUTE_NAME, String(requestBytes))

		// Hands later readers a fresh stream over the same bytes, because the original stream is
		// already consumed.
		context.entityStream = ByteArrayInputStream(requestBytes)
	}

	companion object {
		val REQUEST_ATTRIBUTE_NAME = "ZENDESK_BROKEN_ENTITY_REPRESENTATION"
	}
}
