/*
 * Shared fixture for all test classes: one host with the plug-in and one remote help desk, started
 * when the object is first used and listening on ports the system picks. call sends raw HTTP with
 * JSON headers and returns status, body and headers as an Answer. The other helpers build
 * agreement JSON, offer agreements, look up store entities and poll for work done in the
 * background. unique keeps ids apart across all tests through one shared counter.
 */
package jetbrains.youtrack.zendesk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import standin.host.Host
import standin.remote.RemoteHelpDesk

class Answer(val status: Int, val body: String, val headers: Map<String, List<String>>) {
    /**
     * The body is parsed again on each access and throws if it is not JSON.
     */
    val json: JsonNode get() = ObjectMapper().readTree(body)
}

/** One host with the plug-in and one remote help desk for all tests, on free ports. */
object TestHost {
    /**
     * The directory the remote serves files from; tests write attachment files here.
     */
    val files = Files.createTempDirectory("remote-files").toFile()
    /**
     * Port 0 lets the system choose a free port, which is read back through port.
     */
    val remote = RemoteHelpDesk(0, files)
    val host = Host.start(0)
    val nhd = "http://localhost:${host.port}/rest/networkedhelpdesk"
    val admin = "http://localhost:${host.port}/api/admin/integrations/zendesk/agreements"
    /**
     * The base URL under which the remote takes pushes; pushed reads bodies stored below /sharing.
     */
    val senderUrl = "http://localhost:${remote.port}/sharing"
    private val client = HttpClient.newHttpClient()
    private val counter = AtomicInteger()

    /**
     * One counter serves every test, so unique("ticket") yields ticket-1, ticket-2 and so on,
     * never the same value twice in one run.
     */
    fun unique(prefix: String) = "$prefix-${counter.incrementAndGet()}"

    fun call(method: String, url: String, body: String? = null, vararg headers: String): Answer {
        val request = HttpRequest.newBuilder(URI(url))
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json").header("Accept", "application/json")
        // headers must be an even number of strings taken as name, value pairs; each chunk of two
        // becomes one header.
        headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body(), response.headers().map())
    }

    fun agreementJson(uuid: String, extra: String = "") =
            """{"uuid":"$uuid","name":"Agreement $uuid","access_key":"key","receiver_url":"$nhd","sender_url":"$senderUrl","status":"pending"$extra}"""

    /** Offers an agreement through the NHD endpoint; with a project it is accepted in the store, as the admin would. */
    fun offerAgreement(uuid: String = unique("agreement"), extra: String = "", accepted: Boolean = true): String {
        assertEquals(201, call("POST", "$nhd/agreements/$uuid", agreementJson(uuid, extra)).status)
        // With accepted false the agreement keeps no project and no status field, which leaves it
        // pending.
        if (accepted) transactional {
            agreement(uuid).apply {
                project = store(host.seed.project).toXd()
                statusField = store(host.seed.statusField).toXd()
            }
        }
        return uuid
    }

    /**
     * Must be called inside a transaction; !! throws if no agreement has this uuid.
     */
    fun agreement(uuid: String) = XdAgreement.filter { it.uuid eq uuid }.firstOrNull()!!

    /**
     * The id string must parse as a Long; !! throws if no entity has that id.
     */
    fun store(id: String) = jetbrains.exodus.entitystore.Store.entity(id.toLong())!!

    fun token(agreement: String) = arrayOf("X-Ticket-Sharing-Token", "$agreement:key")

    /** Waits until [check] holds, for what the plug-in does in the background. */
    fun <T> eventually(check: () -> T?): T {
        // Up to 100 tries 50 ms apart, about five seconds. A null result or an AssertionError
        // counts as not yet, and one last check then either returns or fails.
        repeat(100) {
            try {
                check()?.let { return it }
            } catch (e: AssertionError) {
            }
            Thread.sleep(50)
        }
        return check() ?: fail("not reached in time")
    }

    /** The last body that the remote help desk took at [path]. */
    fun pushed(path: String): JsonNode = eventually { remote.bodies["/sharing/$path"] }.let { ObjectMapper().readTree(it) }
}
