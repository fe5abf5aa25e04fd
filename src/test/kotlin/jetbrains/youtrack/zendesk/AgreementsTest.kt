/*
 * Tests the remote-facing agreement endpoint, where a help desk offers (POST), updates (PUT) and
 * reads (GET) agreements by uuid. Offers are sent without a token. Reads and updates need an
 * X-Ticket-Sharing-Token header of the form uuid:access_key, which token builds with the key "key"
 * that agreementJson sets. Every test uses a fresh uuid from unique, so agreements created by
 * other tests never collide with its own.
 */
package jetbrains.youtrack.zendesk

import jetbrains.youtrack.zendesk.TestHost.agreementJson
import jetbrains.youtrack.zendesk.TestHost.call
import jetbrains.youtrack.zendesk.TestHost.nhd
import jetbrains.youtrack.zendesk.TestHost.token
import jetbrains.youtrack.zendesk.TestHost.unique
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AgreementsTest {
    @Test
    fun `remote offers an agreement`() {
        val uuid = unique("offer")
        val answer = call("POST", "$nhd/agreements/$uuid", agreementJson(uuid))
        assertEquals(201, answer.status)
        // The 201 answer carries a location header with the agreement's URL, and that URL must be
        // readable with the token.
        val location = answer.headers.getValue("location").single()
        assertEquals("Agreement $uuid", call("GET", location, null, *token(uuid)).json["name"].asText())
    }

    @Test
    fun `remote updates an agreement`() {
        val uuid = unique("update")
        call("POST", "$nhd/agreements/$uuid", agreementJson(uuid))
        val update = """{"uuid":"$uuid","name":"Renamed","status":"inactive","access_key":"new"}"""
        // Both a missing token and a token with the wrong key are refused with 403.
        listOf(arrayOf(), arrayOf("X-Ticket-Sharing-Token", "$uuid:wrong"))
                .forEach { assertEquals(403, call("PUT", "$nhd/agreements/$uuid", update, *it).status) }
        assertEquals(200, call("PUT", "$nhd/agreements/$uuid", update, *token(uuid)).status)
        // The update also changed access_key, so from here on the token must carry "new" instead
        // of "key".
        val agreement = call("GET", "$nhd/agreements/$uuid", null, "X-Ticket-Sharing-Token", "$uuid:new").json
        assertEquals(listOf("Renamed", "inactive", "new"), listOf("name", "status", "access_key").map { agreement[it].asText() })
    }

    @Test
    fun `remote reads an agreement`() {
        val uuid = unique("read")
        // extra is appended inside the JSON object, so it has to begin with a comma.
        call("POST", "$nhd/agreements/$uuid", agreementJson(uuid, ""","sync_tags":true"""))
        val agreement = call("GET", "$nhd/agreements/$uuid", null, *token(uuid)).json
        assertEquals(listOf("pending", TestHost.senderUrl, "true"), listOf("status", "sender_url", "sync_tags").map { agreement[it].asText() })
        assertEquals(403, call("GET", "$nhd/agreements/$uuid").status)
        // An unknown uuid answers 404 even though no token is sent.
        assertEquals(404, call("GET", "$nhd/agreements/${unique("unknown")}").status)
    }

    @Test
    fun `an offer is refused with 422 when a field is missing or wrong, the uuid taken or the status unknown`() {
        val uuid = unique("refused")
        call("POST", "$nhd/agreements/$uuid", agreementJson(uuid))
        val other = unique("other")
        // The four refused bodies, in order: no access_key, an empty name, a body uuid that
        // differs from the path, and an unknown status.
        val refused = listOf(
                agreementJson(other).replace(""""access_key":"key",""", ""),
                agreementJson(other).replace(""""name":"Agreement $other"""", """"name":"""""),
                agreementJson(unique("mismatch")),
                agreementJson(other).replace("pending", "unheard-of"))
        refused.forEach { assertEquals(422, call("POST", "$nhd/agreements/$other", it).status, it) }
        // Offering a uuid that already exists is refused as well.
        assertEquals(422, call("POST", "$nhd/agreements/$uuid", agreementJson(uuid)).status)
        // None of the refused offers created the agreement.
        assertEquals(404, call("GET", "$nhd/agreements/$other").status)
    }

    @Test
    fun `an update is refused with 422 on a uuid, sender or receiver mismatch or an unknown status, and 404 for an unknown agreement`() {
        val uuid = unique("guarded")
        call("POST", "$nhd/agreements/$uuid", agreementJson(uuid))
        // Each body carries only the field under test; the pending status read afterwards shows
        // that none of them changed the stored agreement.
        listOf("""{"uuid":"${unique("x")}"}""", """{"uuid":"$uuid","sender_url":"http://elsewhere"}""",
                """{"uuid":"$uuid","receiver_url":"http://elsewhere"}""", """{"uuid":"$uuid","status":"unheard-of"}""")
                .forEach { assertEquals(422, call("PUT", "$nhd/agreements/$uuid", it, *token(uuid)).status, it) }
        assertEquals("pending", call("GET", "$nhd/agreements/$uuid", null, *token(uuid)).json["status"].asText())
        val unknown = unique("unknown")
        // An unknown agreement answers 404 even without a token.
        assertEquals(404, call("PUT", "$nhd/agreements/$unknown", """{"uuid":"$unknown"}""").status)
    }
}
