/*
 * Tests the remote-facing ticket endpoint: sharing a ticket creates an issue in the agreement's
 * project, updates change it, reads map it back, and DELETE unshares it. Tickets are sent as JSON
 * with comments. The first comment becomes the issue description and later ones become comments,
 * matched by comment uuid so that repeats are not added twice. Checks read the issue through its
 * sharing record in a transaction, and pushes to the remote are read with pushed, waiting wherever
 * a push may lag behind an update.
 */
package jetbrains.youtrack.zendesk

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.zendesk.TestHost.call
import jetbrains.youtrack.zendesk.TestHost.nhd
import jetbrains.youtrack.zendesk.TestHost.offerAgreement
import jetbrains.youtrack.zendesk.TestHost.pushed
import jetbrains.youtrack.zendesk.TestHost.token
import jetbrains.youtrack.zendesk.TestHost.unique
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.zendeskCommentUUID
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TicketsTest {
    /**
     * Builds one public comment. An attachment URL adds an attachments entry whose filename is the
     * part after the last slash, so ".../files/log.txt" gives log.txt.
     */
    private fun comment(uuid: String, body: String, author: String = "Jane Doe", attachment: String? = null) =
            """{"uuid":"$uuid","author":{"uuid":"$author","name":"$author"},"body":"$body","public":true""" +
                    (attachment?.let { ""","attachments":[{"url":"$it","filename":"${it.substringAfterLast('/')}"}]""" } ?: "") + "}"

    /**
     * original_id 7 and status open are fixed; extra is appended after comments and must begin
     * with a comma.
     */
    private fun ticket(uuid: String, vararg comments: String, extra: String = "") =
            """{"uuid":"$uuid","original_id":7,"subject":"Subject $uuid","status":"open","requester":{"uuid":"jane","name":"Jane Doe"},
               "current_actor":{"uuid":"jane","name":"Jane Doe"},"comments":[${comments.joinToString(",")}]$extra}"""

    /**
     * Shares a ticket under a fresh uuid unless one is given, checks the 201 and returns the uuid.
     */
    private fun share(agreement: String, uuid: String = unique("ticket"), vararg comments: String, extra: String = ""): String {
        assertEquals(201, call("POST", "$nhd/tickets/$uuid", ticket(uuid, *comments, extra = extra), *token(agreement)).status)
        return uuid
    }

    /**
     * Reads the issue through the sharing record in one transaction; !! fails if the ticket has no
     * record.
     */
    private fun <T> issue(ticket: String, read: (XdIssue) -> T): T = transactional { read(sharingInfo(ticket)!!.issue) }

    private fun sharingInfo(ticket: String) = XdTicketSharingInfo.filter { it.uuid eq ticket }.firstOrNull()

    private fun commentTexts(issue: XdIssue) = issue.comments.asSequence().map { it.text }.toList()

    @Test
    fun `remote shares a ticket`() {
        val agreement = offerAgreement()
        val uuid = unique("ticket")
        // c1 becomes the description, and c2, written by Agent Smith, becomes the only comment.
        val answer = call("POST", "$nhd/tickets/$uuid", ticket(uuid, comment("c1", "First"), comment("c2", "Second", "Agent Smith")), *token(agreement))
        assertEquals(201, answer.status)
        val read = call("GET", answer.headers.getValue("location").single(), null, *token(agreement)).json
        assertEquals("$uuid 7", read["uuid"].asText() + " " + read["original_id"].asText())
        issue(uuid) {
            // SP is the short name of the seeded project, and the reporter is taken from the
            // requester.
            assertEquals(listOf("SP", "Subject $uuid", "First", "Jane Doe"), listOf(it.project.shortName, it.summary, it.description, it.reporter.fullName))
            assertEquals(listOf("Second"), commentTexts(it))
        }
        // Sharing also pushes the ticket to the remote.
        assertEquals("Subject $uuid", pushed("tickets/$uuid")["subject"].asText())
    }

    @Test
    fun `remote updates a shared ticket`() {
        val agreement = offerAgreement(extra = ""","allows_public_comments":true""")
        val uuid = share(agreement, unique("ticket"), comment("c1", "First"))
        // The update repeats c1, adds c2, and changes the subject to Changed and the status to
        // solved; replacing "open" touches only the status, since no other value here contains it.
        val update = ticket(uuid, comment("c1", "First"), comment("c2", "New")).replace("Subject $uuid", "Changed").replace("open", "solved")
        assertEquals(200, call("PUT", "$nhd/tickets/$uuid", update, *token(agreement)).status)
        issue(uuid) { assertEquals(listOf("Changed", "New"), listOf(it.summary) + commentTexts(it)) }
        // A push carrying the old subject may arrive first, so this waits for the one with the new
        // subject.
        TestHost.eventually { pushed("tickets/$uuid").takeIf { it["subject"].asText() == "Changed" } }
        assertEquals("solved", pushed("tickets/$uuid")["status"].asText())
    }

    @Test
    fun `remote reads a shared ticket`() {
        val agreement = offerAgreement()
        val uuid = share(agreement, unique("ticket"), comment("c1", "Description"), comment("c2", "Reply"))
        val read = call("GET", "$nhd/tickets/$uuid", null, *token(agreement)).json
        // Only c2 is listed, because c1 became the description and is not returned as a comment.
        assertEquals(listOf("c2" to "Reply"), read["comments"].map { it["uuid"].asText() to it["body"].asText() })
        assertEquals(404, call("GET", "$nhd/tickets/${unique("unknown")}", null, *token(agreement)).status)
        assertEquals(403, call("GET", "$nhd/tickets/$uuid").status)
        // A requester known to two agreements under two uuids keeps each agreement's own uuid.
        val first = offerAgreement()
        val mine = share(first)
        val other = unique("ticket")
        assertEquals(201, call("POST", "$nhd/tickets/$other", ticket(other).replace(""""uuid":"jane"""", """"uuid":"jane-elsewhere""""), *token(offerAgreement())).status)
        assertEquals("jane", call("GET", "$nhd/tickets/$mine", null, *token(first)).json["requester"]["uuid"].asText())
    }

    @Test
    fun `remote unshares a ticket`() {
        val agreement = offerAgreement()
        val uuid = share(agreement, unique("ticket"), comment("c1", "Description"), comment("c2", "Reply"))
        val issueId = issue(uuid) { it.xdId }
        // Unsharing answers 200, removes the sharing record and keeps the issue.
        assertEquals(200, call("DELETE", "$nhd/tickets/$uuid", null, *token(agreement)).status)
        transactional {
            assertNull(sharingInfo(uuid))
            val issue = TestHost.store(issueId).toXd<XdIssue>()
            // The remaining comment keeps its text but loses its comment uuid.
            assertEquals(listOf<String?>(null), issue.comments.asSequence().map { it.zendeskCommentUUID }.toList())
        }
    }

    @Test
    fun `a comment is added once and the first comment becomes the description`() {
        val agreement = offerAgreement()
        val uuid = share(agreement, unique("ticket"), comment("c1", "Description"), comment("c2", "Reply"))
        val again = ticket(uuid, comment("c1", "Description"), comment("c2", "Reply"), comment("c3", "Third"))
        // Sending the same update twice still adds c3 only once.
        repeat(2) { assertEquals(200, call("PUT", "$nhd/tickets/$uuid", again, *token(agreement)).status) }
        issue(uuid) { assertEquals(listOf("Description", "Reply", "Third"), listOf(it.description) + commentTexts(it)) }
    }

    @Test
    fun `status goes through the status field and back out lower-cased, only with public comments`() {
        val public = offerAgreement(extra = ""","allows_public_comments":true""")
        val uuid = share(public, unique("ticket"), comment("c1", "Description"))
        val state = { issue: XdIssue -> getProjectCustomField(issue.project, "State")!! }
        // The ticket's status "open" is stored as a value of the State field.
        issue(uuid) { assertEquals(listOf("open"), state(it).prototype.getValues(it)!!.map { v -> v.name }) }
        // Setting State to Solved in the store is reported back to the remote as "solved".
        transactional { sharingInfo(uuid)!!.issue.let { state(it).prototype.setValue(it, state(it).bundle.findElement("Solved")!!) } }
        assertEquals("solved", call("GET", "$nhd/tickets/$uuid", null, *token(public)).json["status"].asText())

        val private = offerAgreement()
        val hidden = share(private, unique("ticket"), comment("c1", "Description"))
        // Without public comments the State field stays empty and the read carries no status.
        issue(hidden) { assertEquals(emptyList<Any>(), state(it).prototype.getValues(it)) }
        assertNull(call("GET", "$nhd/tickets/$hidden", null, *token(private)).json["status"])
    }

    @Test
    fun `custom fields and tags are taken only when the agreement syncs them`() {
        // Unknown is not a field of the project; of the two tags only printer is expected to be
        // taken.
        val fields = ""","custom_fields":{"zd_custom_fields":{"Priority":"Major","Customer":"ACME","Unknown":"x"}},"tags":["printer","Star"]"""
        val syncing = offerAgreement(extra = ""","sync_tags":true,"sync_custom_fields":true""")
        val synced = share(syncing, unique("ticket"), comment("c1", "D"), extra = fields)
        issue(synced) {
            assertEquals(listOf("Major"), getProjectCustomField(it.project, "Priority")!!.prototype.getValues(it)!!.map { v -> v.name })
            // Customer is read as the raw entity property cf:Customer.
            assertEquals("ACME", it.entity.getProperty("cf:Customer"))
            assertEquals(listOf("printer"), it.tags.asSequence().map { t -> t.name }.toList())
        }
        // The same fields under an agreement without the sync flags leave Priority and the tags
        // empty.
        val other = share(offerAgreement(), unique("ticket"), comment("c1", "D"), extra = fields)
        issue(other) {
            assertEquals(emptyList<Any>(), getProjectCustomField(it.project, "Priority")!!.prototype.getValues(it))
            assertTrue(it.tags.toList().isEmpty())
        }
    }

    @Test
    fun `unknown, wrong or missing tokens get 403, and a shared uuid, a uuid mismatch or an unresolvable actor 422`() {
        val agreement = offerAgreement()
        val uuid = share(agreement, unique("ticket"), comment("c1", "D"))
        val fresh = unique("ticket")
        assertEquals(403, call("POST", "$nhd/tickets/$fresh", ticket(fresh)).status)
        // An unknown agreement, a wrong key and a value without a key part are each refused with
        // 403, like the missing token above.
        listOf("unknown:key", "$agreement:wrong", agreement).forEach {
            assertEquals(403, call("POST", "$nhd/tickets/$fresh", ticket(fresh), "X-Ticket-Sharing-Token", it).status, it)
        }
        // Sharing a uuid that is already shared is 422.
        assertEquals(422, call("POST", "$nhd/tickets/$uuid", ticket(uuid), *token(agreement)).status)
        // A body uuid that differs from the path uuid is 422.
        assertEquals(422, call("POST", "$nhd/tickets/$fresh", ticket(unique("ticket")), *token(agreement)).status)
        assertEquals(422, call("PUT", "$nhd/tickets/$uuid", ticket(fresh), *token(agreement)).status)
        // A body with no requester or actor to resolve is 422.
        assertEquals(422, call("PUT", "$nhd/tickets/$uuid", """{"uuid":"$uuid","subject":"x"}""", *token(agreement)).status)
        // None of the refused requests changed the issue or created a record for fresh.
        issue(uuid) { assertEquals("Subject $uuid", it.summary) }
        transactional { assertNull(sharingInfo(fresh)) }
    }

    @Test
    fun `attachments are fetched from the agreement's sender host only`() {
        TestHost.files.resolve("log.txt").writeText("printer log")
        val agreement = offerAgreement()
        val here = "http://localhost:${TestHost.remote.port}/files/log.txt"
        val foreign = "http://127.0.0.1:${TestHost.remote.port}/files/log.txt"
        val uuid = share(agreement, unique("ticket"), comment("c1", "D", attachment = here), comment("c2", "R", attachment = foreign))
        val attachments = { issue: XdIssue -> issue.entity.getLinks("attachments").map { it.getProperty("name") } }
        // Attachments are fetched in the background, so this waits until at least one appears.
        TestHost.eventually { issue(uuid) { attachments(it).takeIf { a -> a.isNotEmpty() } } }
        // Gives a fetch of the foreign file time to arrive, so the single-attachment check below
        // would catch it.
        Thread.sleep(300)
        issue(uuid) {
            assertEquals(listOf("log.txt"), attachments(it))
            // The fetched file is stored on the issue itself, with the remote's content.
            assertEquals("printer log", it.entity.getLinks("attachments").single().getBlob("content")!!.decodeToString())
            // c2, the only comment, holds no attachment.
            assertTrue(it.comments.asSequence().single().attachments.toList().isEmpty())
        }
    }
}
