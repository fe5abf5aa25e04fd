/*
 * Exercises the admin REST endpoint for agreements over real HTTP against the shared TestHost:
 * listing, editing, accepting, deleting and access checks. Each test first offers a fresh pending
 * agreement through the remote-facing endpoint. It then drives the admin endpoint with a root
 * login. Where an edit or deletion is reported to the remote help desk, it reads what that help
 * desk received through pushed. Agreements are addressed by uuid on the remote side but by store
 * id on the admin side, so id translates between the two inside a transaction.
 */
package jetbrains.youtrack.zendesk

import java.net.ServerSocket
import java.util.Base64
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.zendesk.TestHost.admin
import jetbrains.youtrack.zendesk.TestHost.call
import jetbrains.youtrack.zendesk.TestHost.host
import jetbrains.youtrack.zendesk.TestHost.nhd
import jetbrains.youtrack.zendesk.TestHost.offerAgreement
import jetbrains.youtrack.zendesk.TestHost.pushed
import jetbrains.youtrack.zendesk.TestHost.unique
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AdminTest {
    /**
     * Builds a Basic Authorization name and value pair with an empty password, so "root" is
     * encoded as "root:". The pair is spread into call's vararg headers, which call reads as name,
     * value pairs.
     */
    private fun login(user: String) = arrayOf("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:".toByteArray()))

    /**
     * The lookup runs in a transaction because store reads need one; the admin URLs use this id,
     * not the uuid.
     */
    private fun id(uuid: String) = transactional { TestHost.agreement(uuid).xdId }

    /**
     * Posts a partial JSON edit. The user defaults to root, which the 403 test shows is the only
     * one of root, guest, a plain user and no header that the endpoint lets through.
     */
    private fun edit(uuid: String, body: String, user: String = "root") = call("POST", "$admin/${id(uuid)}", body, *login(user))

    /**
     * The smallest body that accepts an agreement. Project, status field and status go together,
     * because an accepted status without a project or status field is refused.
     */
    private val accept = """{"project":{"id":"${host.seed.project}"},"statusField":{"id":"${host.seed.statusField}"},"status":{"name":"ACCEPTED"}}"""

    @Test
    fun `admin lists agreements`() {
        val uuid = offerAgreement(accepted = false)
        // single fails on zero or several matches; the unique uuid in the name keeps agreements
        // from other tests out of this match.
        val listed = call("GET", admin, null, *login("root")).json.single { it["name"].asText() == "Agreement $uuid" }
        assertEquals(listOf(id(uuid), "PENDING", "CREATE_NEW"), listOf(listed["id"].asText(), listed["status"]["name"].asText(), listed["userResolutionPolicy"]["name"].asText()))
    }

    @Test
    fun `admin edits and accepts an agreement, which is pushed to the remote`() {
        val uuid = offerAgreement(accepted = false)
        // Splices a command field in front of project, giving {"command":"Priority
        // Major","project":...}.
        val answer = edit(uuid, accept.replace("{\"project\"", """{"command":"Priority Major","project""""))
        assertEquals(200, answer.status)
        // The seeded project and status field answer with the names Support and State.
        assertEquals(listOf("ACCEPTED", "Support", "State", "Priority Major"), listOf(answer.json["status"]["name"], answer.json["project"]["name"], answer.json["statusField"]["name"], answer.json["command"]).map { it.asText() })
        // pushed waits until the remote holds a body at this path, because the push may happen
        // after the edit has answered.
        assertEquals("accepted", pushed("agreements/$uuid")["status"].asText())
    }

    @Test
    fun `admin deletes an agreement after pushing that it is declined`() {
        val uuid = offerAgreement(accepted = false)
        assertEquals(200, call("DELETE", "$admin/${id(uuid)}", null, *login("root")).status)
        // The declined status reaches the remote before the agreement is removed, so the
        // remote-facing endpoint then answers 404 for it.
        assertEquals("declined", pushed("agreements/$uuid")["status"].asText())
        assertEquals(404, call("GET", "$nhd/agreements/$uuid").status)
    }

    @Test
    fun `an accepted agreement needs a project and a status field, and a fixed-user policy a user`() {
        val uuid = offerAgreement(accepted = false)
        // A refused edit answers with its message as the body; the status code is checked only for
        // the fixed-user case.
        assertEquals("An accepted agreement needs a project", edit(uuid, """{"status":{"name":"ACCEPTED"}}""").body)
        assertEquals("An accepted agreement needs a status field", edit(uuid, accept.replace(""""statusField":{"id":"${host.seed.statusField}"},""", "")).body)
        val fixed = edit(uuid, """{"userResolutionPolicy":{"name":"FIXED_USER"}}""")
        assertEquals(400 to "Choose the user who reports the issues of this agreement", fixed.status to fixed.body)
        assertEquals(200, edit(uuid, """{"userResolutionPolicy":{"name":"FIXED_USER"},"fixedUser":{"id":"${host.seed.root}"}}""").status)
        // The refused edits and the fixed-user edit, which sends no status, all left the agreement
        // pending.
        assertEquals("PENDING", call("GET", admin, null, *login("root")).json.single { it["id"].asText() == id(uuid) }["status"]["name"].asText())
    }

    @Test
    fun `project and status field change only while pending, and an accepted agreement keeps its status`() {
        val uuid = offerAgreement(accepted = false)
        edit(uuid, accept)
        // Once the agreement is accepted, nulling project and status field and sending DECLINED
        // are ignored, while the name still changes.
        val answer = edit(uuid, """{"project":null,"statusField":null,"status":{"name":"DECLINED"},"name":"Still accepted"}""").json
        assertEquals(listOf("ACCEPTED", "Support", "Still accepted"), listOf(answer["status"]["name"], answer["project"]["name"], answer["name"]).map { it.asText() })
    }

    @Test
    fun `an agreement whose push fails is pending again, and is deleted all the same`() {
        // Binds a socket to a free port and closes it at once, so nothing is expected to listen on
        // that port and a push to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val uuid = unique("unreachable")
        // The sender URL points at the closed port, so every push for this agreement has nowhere
        // to go.
        assertEquals(201, call("POST", "$nhd/agreements/$uuid", TestHost.agreementJson(uuid).replace(TestHost.senderUrl, "http://localhost:$closedPort/sharing")).status)
        // The accept edit answers PENDING because its push failed.
        assertEquals("PENDING", edit(uuid, accept).json["status"]["name"].asText())
        assertEquals(200, call("DELETE", "$admin/${id(uuid)}", null, *login("root")).status)
        assertEquals(404, call("GET", "$nhd/agreements/$uuid").status)
    }

    @Test
    fun `guests and plain users get 403`() {
        val uuid = offerAgreement(accepted = false)
        // A user without admin rights, checked alongside guest and a request with no Authorization
        // header.
        transactional { XdUser.new { login = "plain" } }
        listOf(arrayOf(), login("guest"), login("plain")).forEach { user ->
            assertEquals(403, call("GET", admin, null, *user).status)
            assertEquals(403, call("POST", "$admin/${id(uuid)}", """{"name":"x"}""", *user).status)
            assertEquals(403, call("DELETE", "$admin/${id(uuid)}", null, *user).status)
        }
        // The refused admin calls left the agreement in place, as the remote token can still read
        // it.
        assertEquals(200, call("GET", "$nhd/agreements/$uuid", null, *TestHost.token(uuid)).status)
    }
}
