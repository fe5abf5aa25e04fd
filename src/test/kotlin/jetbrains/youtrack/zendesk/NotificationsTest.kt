/*
 * Tests the two notification cases that the plug-in mails to a project leader, a failing agreement
 * command and a workflow refusal of a shared ticket, together with their previews. Each test
 * shares a ticket through the remote-facing endpoint. It then takes the last notification of a
 * case from notificationService.sent and compares its recipient, subject, jabber or body as text.
 */
package jetbrains.youtrack.zendesk

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.Notification
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.zendesk.TestHost.call
import jetbrains.youtrack.zendesk.TestHost.nhd
import jetbrains.youtrack.zendesk.TestHost.offerAgreement
import jetbrains.youtrack.zendesk.TestHost.token
import jetbrains.youtrack.zendesk.TestHost.unique
import jetbrains.youtrack.zendesk.notifications.zendeskBadCommandNotificationCase
import jetbrains.youtrack.zendesk.notifications.zendeskWorkflowNotificationCase
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationsTest {
    /**
     * A ticket with a single comment, which becomes the issue description; original_id 42 and
     * subject Jammed reappear in the mails.
     */
    private fun ticket(uuid: String) = """{"uuid":"$uuid","original_id":42,"subject":"Jammed","status":"open","requester":{"uuid":"jane","name":"Jane Doe"},
        "comments":[{"uuid":"$uuid-c1","author":{"uuid":"jane","name":"Jane Doe"},"body":"Paper jam"}]}"""

    /**
     * sent is read under its own lock because notifications may be recorded from other threads;
     * last throws if no notification of the case was sent.
     */
    private fun lastSent(case: String): Notification = synchronized(notificationService.sent) { notificationService.sent.last { it.caseId == case } }

    /**
     * The seeded root user, who serves both as the expected recipient and as the preview user.
     */
    private val root get() = TestHost.store(TestHost.host.seed.root).toXd<XdUser>()

    @Test
    fun `a failing agreement command is mailed to the project leader`() {
        val agreement = offerAgreement()
        // Priority Major is a valid command and the rest is not, which gives the error Unknown
        // command: Nonsense words.
        transactional { TestHost.agreement(agreement).command = "Priority Major Nonsense words" }
        val uuid = unique("ticket")
        // Sharing still answers 201 even though the command failed.
        assertEquals(201, call("POST", "$nhd/tickets/$uuid", ticket(uuid), *token(agreement)).status)
        val mail = lastSent("zendeskBadCommand")
        // root leads the seeded project; "Agreement" appears twice because the agreement's name
        // already begins with it.
        assertEquals("root" to "Agreement Agreement $agreement: the command failed on ticket 42", mail.recipient to mail.subject)
        // Only the text up to SP- is compared, because the issue number depends on how many issues
        // earlier tests created.
        assertEquals("""The command of the agreement "Agreement $agreement" failed on the shared ticket 42 "Jammed" (http://localhost:${TestHost.remote.port}/agent/tickets/42), issue SP-""",
                mail.body.substringBefore("SP-") + "SP-")
        assertEquals("Commands: Priority Major Nonsense words (Unknown command: Nonsense words)", mail.body.lines().last { it.isNotBlank() })
    }

    @Test
    fun `a workflow refusal answers 422 and is mailed to the project leader`() {
        val agreement = offerAgreement()
        val uuid = unique("ticket")
        // host.requiredFields makes the host require the Customer field; it is cleared in finally
        // so that other tests can share tickets normally.
        System.setProperty("host.requiredFields", "Customer")
        try {
            assertEquals(422, call("POST", "$nhd/tickets/$uuid", ticket(uuid), *token(agreement)).status)
        } finally {
            System.clearProperty("host.requiredFields")
        }
        val mail = lastSent("zendeskWorkflow")
        // For this case the message is checked through the jabber field.
        assertEquals("root" to "Agreement Agreement $agreement: ticket 42 refused by a workflow rule: Customer is required", mail.recipient to mail.jabber)
        // A refused ticket leaves no sharing record behind.
        transactional { assertFalse(XdTicketSharingInfo.filter { it.uuid eq uuid }.isNotEmpty) }
    }

    @Test
    fun `previews render sample data and need an agreement`() {
        // Previews need an agreement to exist, so one is offered first.
        offerAgreement()
        val badCommand = notificationService.preview(zendeskBadCommandNotificationCase, root)
        assertTrue(badCommand.subject.matches(Regex("Agreement .+: the command failed on ticket 123456")), badCommand.subject)
        assertTrue(badCommand.body.contains("\"ticket subject\""), badCommand.body)
        val workflow = notificationService.preview(zendeskWorkflowNotificationCase, root)
        assertEquals("Error: xxx is required", workflow.body.lines().last { it.isNotBlank() })

        // Once every agreement is deleted, both previews throw IllegalArgumentException.
        transactional { XdAgreement.all().toList().forEach { it.delete() } }
        listOf(zendeskBadCommandNotificationCase, zendeskWorkflowNotificationCase).forEach { case ->
            assertThrows(IllegalArgumentException::class.java) { notificationService.preview(case, root) }
        }
    }
}
