/*
 * Checks the plug-in parts that the host calls directly rather than through REST: the issue links
 * provider, the user and group merge handlers, the event merge consumer, the migrations, the
 * association registered at start-up and the error mapper. Beans are taken from the running host's
 * Spring context. Most tests first create data over HTTP, then read or change store entities
 * inside transactional blocks. Issue ids pass between transactions as strings and are turned back
 * into entities through TestHost.store.
 */
package jetbrains.youtrack.zendesk

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import jetbrains.exodus.entitystore.Store
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.zendesk.TestHost.call
import jetbrains.youtrack.zendesk.TestHost.host
import jetbrains.youtrack.zendesk.TestHost.nhd
import jetbrains.youtrack.zendesk.TestHost.offerAgreement
import jetbrains.youtrack.zendesk.TestHost.token
import jetbrains.youtrack.zendesk.TestHost.unique
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserResolutionPolicy
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo
import jetbrains.youtrack.zendesk.refactoring.ZendeskRefactorings
import jetbrains.youtrack.zendesk.rest.integration.resources.AuthenticationException
import jetbrains.youtrack.zendesk.rest.integration.resources.AuthenticationExceptionMapper
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostPartsTest {
    /**
     * Fetches the bean of type T from the host's context; single fails if there are none or
     * several.
     */
    private inline fun <reified T> bean(): T = host.context.getBeansOfType(T::class.java).values.single()

    /** A ticket shared through the NHD endpoint; returns its issue's id. */
    private fun sharedIssue(agreement: String = offerAgreement(), originalId: Int = 42): String {
        val uuid = unique("ticket")
        assertEquals(201, call("POST", "$nhd/tickets/$uuid", """{"uuid":"$uuid","original_id":$originalId,"subject":"S","requester":{"uuid":"jane","name":"Jane Doe"}}""", *token(agreement)).status)
        // Finds the sharing record by ticket uuid and returns its issue's store id, so that later
        // transactions can load the issue again.
        return transactional { XdTicketSharingInfo.filter { it.uuid eq uuid }.firstOrNull()!!.issue.xdId }
    }

    /**
     * Creates an issue without a sharing record, using the first user and project in the store.
     */
    private fun plainIssue() = transactional { XdIssue.new(XdUser.all().firstOrNull()!!, XdProject.all().firstOrNull()!!) { summary = "plain" }.xdId }

    private fun issue(id: String) = TestHost.store(id).toXd<XdIssue>()

    @Test
    fun `the host gets a shared issue's links`() {
        val links = bean<ZendeskIssueLinksProvider>()
        // A ticket with original_id 0 is shared as well, to show that the provider rejects it just
        // like a plain issue.
        val (shared, plain, zero) = Triple(sharedIssue(), plainIssue(), sharedIssue(originalId = 0))
        val base = "http://localhost:${TestHost.remote.port}"
        transactional {
            val issue = issue(shared)
            // For original id 42 the key is "Ticket 42"; the issue and comments URLs are both the
            // remote's agent ticket URL, and the history URL adds /events.
            assertEquals(listOf("true", "Ticket 42", "$base/agent/tickets/42", "$base/agent/tickets/42", "$base/agent/tickets/42/events",
                    "Comments of the shared ticket", "History of the shared ticket"),
                    listOf(links.accept(issue).toString(), links.getIssueKey(issue), links.getIssueUrl(issue), links.getCommentsUrl(issue),
                            links.getHistoryUrl(issue), links.getCommentsKey(issue), links.getHistoryKey(issue)))
            listOf(issue(plain), issue(zero)).forEach { assertEquals(false, links.accept(it)) }
            // A plain issue gets empty strings rather than null.
            assertEquals(listOf("", "", ""), issue(plain).let { listOf(links.getIssueUrl(it), links.getCommentsUrl(it), links.getHistoryUrl(it)) })
        }
    }

    @Test
    fun `user and group merges move sharing records, fixed users and permitted groups`() {
        val users = bean<UserMergeHandler>()
        val groups = bean<UserGroupMergeHandler>()
        val uuid = offerAgreement(accepted = false)
        transactional {
            val (from, into) = listOf(unique("from"), unique("into")).map { name -> XdUser.new { login = name } }
            val (g1, g2, g3) = (1..3).map { XdUserGroup.new { name = unique("group") } }
            val agreement = TestHost.agreement(uuid).apply {
                userResolutionPolicy = XdUserResolutionPolicy.FIXED_USER
                fixedUser = from
                permittedGroup = g1
            }
            val record = XdUserSharingInfo.findOrNew(from, agreement)
            // Merging from into into moves both the sharing record and the agreement's fixed user
            // to into.
            users.userMerged(from, into)
            assertEquals(listOf(into, into), listOf(record.user, agreement.fixedUser))
            users.userDeleted(into, from)
            // Deleting the fixed user clears it and puts the policy back to CREATE_NEW.
            assertEquals(listOf(null, XdUserResolutionPolicy.CREATE_NEW), listOf(agreement.fixedUser, agreement.userResolutionPolicy))
            groups.groupMerged(g1, g2)
            // After the merge, g2 is in use through the agreement and g1 no longer is.
            assertEquals(listOf(g2, true, false), listOf(agreement.permittedGroup, groups.hasUsages(g2), groups.hasUsages(g1)))
            groups.groupDeleted(g2, g3)
            // Deleting the permitted group moves the agreement to the group passed second.
            assertEquals(g3, agreement.permittedGroup)
            flush()
        }
    }

    @Test
    fun `an issue change is pushed as its author`() {
        val consumer = bean<EventMergeConsumer>()
        val shared = sharedIssue()
        // The raw entities are fetched inside a transaction, because EventMerge and isEnabled take
        // them.
        val (issue, plain, author) = transactional { Triple(issue(shared).entity, issue(plainIssue()).entity, XdUser.new { login = unique("author"); fullName = "Merge Author" }.entity) }
        // Only an issue that has a sharing record is enabled.
        assertEquals(listOf(true, false), transactional { listOf(consumer.isEnabled(issue), consumer.isEnabled(plain)) })
        consumer.onMerge(EventMerge(issue, author))
        // NHD_ticket_sharing_info is the issue's link to its sharing record, whose uuid is the
        // ticket's path on the remote.
        val uuid = transactional { issue(shared).entity.getLink("NHD_ticket_sharing_info")!!.getProperty("uuid") }
        // The push happens in the background, so eventually polls until the remote holds a body
        // whose current_actor is the merge author.
        TestHost.eventually { TestHost.pushed("tickets/$uuid").takeIf { it["current_actor"]["name"].asText() == "Merge Author" } }
    }

    @Test
    fun `the migrations ran at start once and fill the defaults`() {
        val refactorings = bean<ZendeskRefactorings>().getRefactorings()
        val shared = sharedIssue()
        val uuids = (1..2).map { offerAgreement(accepted = false) }
        // A store transaction is opened by hand and ended in finally, so it ends even when an
        // assertion fails.
        val txn = Store.begin()
        try {
            // Every migration is already marked as applied from start-up.
            assertTrue(refactorings.all { XdApplicationMetaData.get().isApplied(it.getName()) })
            val agreements = uuids.map { TestHost.agreement(it) }
            // One agreement loses its policy and the other gets FIXED_USER with a user, then all
            // migrations are run again.
            agreements[0].entity.setLink("userResolutionPolicy", null)
            agreements[1].apply { userResolutionPolicy = XdUserResolutionPolicy.FIXED_USER; fixedUser = XdUser.all().firstOrNull()!! }
            refactorings.forEach { it.apply(XdApplicationMetaData.get()) }
            // The missing policy is filled with CREATE_NEW, while the existing FIXED_USER is kept.
            assertEquals(listOf(XdUserResolutionPolicy.CREATE_NEW, XdUserResolutionPolicy.FIXED_USER), agreements.map { it.userResolutionPolicy })
            assertEquals("0", issue(shared).entity.getLink("NHD_ticket_sharing_info")!!.toXd<XdTicketSharingInfo>().commentMappedToDescriptionUuid)
        } finally {
            Store.end(txn)
        }
    }

    @Test
    fun `start-up registered the issue association and the listeners that give new records a uuid`() {
        val association = bean<ModelMetaData>().associations.single { it.sourceEnd.name == "NHD_ticket_sharing_info" }
        assertEquals(listOf("Issue", "TicketSharingInfo", "NHD_shared_issue"), listOf(association.sourceType, association.targetType, association.targetEnd.name))
        // From the issue the link is optional (0..1), while each TicketSharingInfo has exactly one
        // issue.
        assertEquals(listOf(AssociationEndCardinality._0_1, AssociationEndCardinality._1), listOf(association.sourceEnd.cardinality, association.targetEnd.cardinality))
        // The flags of both ends are compared as one list of eight, so a change at either end
        // shows up here.
        assertEquals(listOf(true, false, false, true, false, true, true, false), association.sourceEnd.flags + association.targetEnd.flags)
        val plain = plainIssue()
        val (agreement, record) = transactional {
            // The agreement is created without a uuid, so any uuid it has afterwards comes from
            // the listeners.
            val agreement = XdAgreement.new { name = "No uuid"; senderUrl = TestHost.senderUrl; receiverUrl = nhd }
            val record = XdTicketSharingInfo.new(agreement) { issue = issue(plain) }
            // The uuids are read only after the flush, which lets the listeners fill them in.
            flush()
            agreement.uuid to record.uuid
        }
        // Each generated uuid is 40 characters long.
        assertEquals(40, agreement!!.length)
        assertEquals(40, record!!.length)
    }

    @Test
    fun `error answers - 405 logged with method and URI, 401 with the sharing header, and the kept body of a refused request`() {
        val err = System.err
        val log = ByteArrayOutputStream()
        // System.err is redirected to a buffer so the logged REST exceptions can be searched; the
        // finally block restores it even if a call fails.
        System.setErr(PrintStream(log, true))
        try {
            // PATCH is not served on this path, so the host answers 405.
            assertEquals(405, call("PATCH", "$nhd/agreements/x").status)
            // This offer lacks required fields, so it is refused with 422 and its body appears in
            // the log.
            assertEquals(422, call("POST", "$nhd/agreements/kept", """{"uuid":"kept","name":"kept body"}""").status)
        } finally {
            System.setErr(err)
        }
        assertTrue(log.toString().contains("REST exception for URL: PATCH /rest/networkedhelpdesk/agreements/x"), log.toString())
        assertTrue(log.toString().contains("""request body: {"uuid":"kept","name":"kept body"}"""), log.toString())
        val answer = bean<AuthenticationExceptionMapper>().toResponse(AuthenticationException())
        // The mapper answers 401 and names the X-Ticket-Sharing scheme in the header read here.
        assertEquals(401 to "X-Ticket-Sharing", answer.status to answer.getHeaderString("WWW-Authentificate"))
    }
}
