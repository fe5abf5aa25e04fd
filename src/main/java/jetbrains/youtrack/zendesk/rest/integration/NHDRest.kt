/*
 * Sends this agreement's state, and the state of its shared tickets, to a remote endpoint as JSON
 * over HTTP PUT. The companion builds one JAX-RS client on first use, registering Jackson support
 * and, when the httpLogging system property is true, a logging filter. putAgreement and putTicket
 * each build a request for a path keyed by a uuid and hand a body object to put. put adds the
 * sharing token and content type headers, sends the body, and turns a non-2xx status or any
 * failure into a LocalizedLogicException.
 */
package jetbrains.youtrack.zendesk.rest.integration

import java.util.logging.Logger

import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Response

import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.rest.integration.resources.JSON

import mu.KLogging

import org.glassfish.jersey.client.ClientConfig
import org.glassfish.jersey.filter.LoggingFilter
import org.glassfish.jersey.jackson.JacksonFeature

class NHDRest(private val agreement: XdAgreement) {

    companion object : KLogging() {
        private val LOGGER = Logger.getLogger(NHDRest::class.java.name)
        /**
         * Because the client is built once, the httpLogging property is read only on first use,
         * and later changes to it have no effect.
         */
        private val client: Client by lazy { newClient() }

        private fun newClient(): Client {
            // A missing property falls back to "false", and parseBoolean treats anything except a
            // case-insensitive "true" as false.
            val logReqResponse = System.getProperty("jetbrains.youtrack.zendesk.httpLogging") ?: "false"
            val builder = ClientBuilder.newBuilder()
            if (java.lang.Boolean.parseBoolean(logReqResponse)) {
                // The second LoggingFilter argument asks it to include entity bodies in the log,
                // not only headers.
                builder.withConfig(ClientConfig().register(LoggingFilter(LOGGER, true)))
            }
            builder.register(JacksonObjectMapperProvider::class.java)
            builder.register(JacksonFeature::class.java)
            return builder.build()
        }

    }

    /**
     * All NHDRest instances share one client, and every path below is resolved against the agreement's
     * senderUrl.
     */
    private val webResource = client.target(agreement.senderUrl)
    /**
     * This is a getter, so each access makes a fresh Invocation.Builder, and headers added for one
     * request never carry over to the next.
     */
    private val agreementBuilder
        get() = webResource.path("/agreements/" + agreement.uuid).request()


    fun putAgreement() {
        put(agreementBuilder, NHDAgreement(agreement)) {
            "can't update agreement ${agreement.uuid}"
        }
    }

    fun putTicket(sharingInfo: XdTicketSharingInfo, ignoreStatus: Boolean) {
        val builder = webResource.path("/tickets/" + sharingInfo.uuid).request()
        put(builder, NHDTicket(sharingInfo, ignoreStatus)) {
            "can't update ticket ${sharingInfo.uuid}"
        }
    }


    /**
     * errorMessage is a lambda, so the message text is built only when a request fails.
     */
    private fun put(builder: Invocation.Builder, body: Any, errorMessage: () -> String) {
        try {
            addHeaders(builder, true)
            val response = builder.put(Entity.json(body))
            val statusInfo = response.statusInfo
            if (statusInfo.family != Response.Status.Family.SUCCESSFUL) {
                // If reading the error body fails as well, placeholder text is used, so the status
                // code still reaches the log and the exception.
                val responseBody = try {
                    response.readEntity(String::class.java)
                } catch (e: Exception) {
                    "unknown body"
                }
                val msg = errorMessage() + " - receiving " + response.status + " code with: \n " + responseBody
                logger.warn(msg)
                // This exception is caught by the outer catch below, so callers see only
                // LocalizedLogicException, whether the server rejected the request or the
                // transport failed.
                throw Exception(msg)
            }
            response.close()
        } catch (e: Exception) {
            throw LocalizedLogicException(e)
        }
    }

    private fun addHeaders(builder: Invocation.Builder, includeSharingToken: Boolean) {
        if (includeSharingToken) {
            builder.header(TICKET_SHARING_TOKEN_HEADER, agreement.sharingToken)
        }
        builder.header("Content-Type", JSON)
    }
}
