/*
 * Serves the inbound side of Zendesk ticket sharing: a remote help desk creates, updates, reads
 * and deletes shared tickets over REST, and each request is checked against an XdAgreement found
 * from the sharing-token header. Creating a ticket makes an XdTicketSharingInfo record, an issue,
 * its description, comments, custom fields and tags, and optionally runs the agreement's command.
 * Updating a ticket applies the same field, comment and tag steps to the existing issue. Both
 * paths switch to a temporary server principal for the resolved user and always unset it in a
 * finally block. Attachment downloads are queued as a background job after the main work, and each
 * attachment is stored in its own transaction.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.Response

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.workflow.exceptions.WorkflowException
import jetbrains.exodus.core.execution.Job
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.WorkflowUILogicException
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.notifications.NotificationProvider
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.zendesk.notifications.zendeskBadCommandNotificationCase
import jetbrains.youtrack.zendesk.notifications.zendeskWorkflowNotificationCase
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.zendeskCommentUUID
import jetbrains.youtrack.zendesk.rest.integration.NHDAttachment
import jetbrains.youtrack.zendesk.rest.integration.NHDComment
import jetbrains.youtrack.zendesk.rest.integration.NHDTicket
import jetbrains.youtrack.zendesk.rest.integration.TICKET_SHARING_TOKEN_HEADER
import jetbrains.youtrack.zendesk.rest.integration.acceptsSharingToken
import jetbrains.youtrack.zendesk.ticketSharingInfoService

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import org.apache.commons.fileupload.disk.DiskFileItem
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

/**
 * REST resource bound to /networkedhelpdesk/tickets; authentication is skipped, so access control
 * rests entirely on findAgreement, which every endpoint calls before returning data or making
 * changes.
 */
@Component
@AuthIgnored
@Path("/networkedhelpdesk/tickets")
@Produces(XML, JSON)
@Transactional
@BackupRequestBody
class TicketsSubResource : Resource {
    /**
     * One JAX-RS client shared by all attachment downloads from every request and queued job.
     */
    private val attachmentClient: Client = ClientBuilder.newBuilder().build()

    /**
     * Looked up from the ServiceLocator on every access rather than injected.
     */
    private val commandService: CommandService
        get() = ServiceLocator.getBean("commandService") as CommandService

    @Autowired
    @Qualifier("notificationProvider")
    lateinit var notificationProvider: NotificationProvider

    @POST
    @Path("/{ticketUid}")
    @Consumes(JSON)
    @AuthIgnored
    fun newTicket(@PathParam("ticketUid") ticketUid: String,
                  ticket: NHDTicket,
                  @Context headers: HttpHeaders): Response {
        // A ticket uuid may be shared only once; a second POST for the same uuid is rejected with
        // 422.
        val sharingInfo = XdTicketSharingInfo.filter { it.uuid eq ticketUid }.firstOrNull()
        if (sharingInfo != null) {
            logger.info { "Ticket $ticketUid is already shared" }
            throw UnprocessableEntityException()
        }
        // The path uuid and the body uuid must match; both of these checks run before the sharing
        // token is looked at.
        if (ticketUid != ticket.uuid) {
            logger.info { "Ticket uuid ${ticket.uuid} doesn't match $ticketUid" }
            throw UnprocessableEntityException()
        }
        val agreement = findAgreement(headers)

        // Only workflow failures are turned into a 422 response and reported to the project
        // leader; any other Throwable is rethrown unchanged.
        return try {
            val newTicket = newSharingInfo(agreement, ticket)
            ticketSharingInfoService.syncWithZendesk(newTicket.issue, newTicket.issue.reporter)
            // 201 Created, with a Location header made of the networkedhelpdesk REST path plus
            // "tickets" and the ticket uuid.
            Response.status(Response.Status.CREATED)
                    .header("Location",
                            UrlUtil.getRestPathUri("networkedhelpdesk")
                                    .addPathElementsEncoded("tickets")
                                    .addPathElements(newTicket.uuid)
                                    .addQueryParameters())
                    .build()
        } catch (e: Throwable) {
            if (e is WorkflowException || e is WorkflowUILogicException) {
                logger.error(e) { "Can't create issue for ticket ${ticket.uuid}" }
                val project = agreement.project
                if (project != null) {
                    notificationService.notifyCase(zendeskWorkflowNotificationCase, project.leader) {
                        it["exception"] = e
                        it["agreement"] = agreement
                        it["ticket"] = ticket
                    }
                }
                Response.status(ResponseStatus.UNPROCESSABLE_ENTITY).build()
            } else
                throw e
        }
    }

    @PUT
    @Path("/{sharingInfo}")
    @AuthIgnored
    fun updateTicket(@Transformer("ticketByUuid") @PathParam("sharingInfo") sharingInfo: XdTicketSharingInfo,
                     ticket: NHDTicket,
                     @Context headers: HttpHeaders): Response {
        if (sharingInfo.uuid != ticket.uuid) {
            logger.info { "Ticket uuid ${ticket.uuid} doesn't match ${sharingInfo.uuid}" }
            throw UnprocessableEntityException()
        }

        val agreement = findAgreement(headers)

        // Edits are made as the ticket's current actor, so an actor the agreement cannot map to a
        // user fails the request with 422.
        val actor = agreement.resolveUser(ticket.current_actor?.uuid, ticket.current_actor?.name)
        if (actor == null) {
            logger.info { "Can't resolve actor of ticket ${ticket.uuid}" }
            throw UnprocessableEntityException()
        }

        // Set inside the principal block and used afterwards so that only comments created by this
        // request have their attachments downloaded.
        var newComments: List<Pair<NHDComment, XdIssueComment>>? = null
        try {
            principalManager.setTemporaryServerPrincipal(actor.entity)
            val issue = sharingInfo.issue
            // Null subject or status means the value was not sent, so the existing summary or
            // status is kept.
            try {
                if (ticket.subject != null)
                    issue.summary = ticket.subject
                if (ticket.status != null)
                    sharingInfo.status = ticket.status
                processCustomFields(agreement, ticket, issue)
                newComments = processComments(sharingInfo, ticket)
                // Changes are flushed before the tags step and again before the Zendesk sync, so
                // the sync runs on stored state.
                flush()

                if (agreement.syncTags) {
                    sharingInfo.tags = ticket.tags
                    sharingInfo.updatedByNhd = System.currentTimeMillis()
                }
                flush()

                // Evaluated after the status line above may have copied ticket.status into
                // sharingInfo.status; the flag is passed on to the sync.
                val ignoreStatus = ticket.status == XdTicketSharingInfo.OPEN_STATUS && sharingInfo.status == XdTicketSharingInfo.OPEN_STATUS
                ticketSharingInfoService.syncWithZendesk(issue, actor, ignoreStatus)
            } catch (e: WorkflowException) {
                logger.error(e) { "Can't update issue ${issue.idReadable}" }
                val project = agreement.project
                if (project != null) {
                    notificationService.notifyCase(zendeskWorkflowNotificationCase, project.leader, issue) {
                        it["exception"] = e
                        it["agreement"] = agreement
                        it["ticket"] = ticket
                    }
                }
                return Response.status(ResponseStatus.UNPROCESSABLE_ENTITY).build()
            }
            flush()
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        // Runs after the temporary principal is removed; processAttachments only queues a job, so
        // the 200 response does not wait for downloads.
        transactional {
            processAttachments(agreement, sharingInfo.issue, null, newComments)
        }

        return Response.ok().build()
    }

    @GET
    @Path("/{ticket}")
    @AuthIgnored
    fun getTicket(@Transformer("ticketByUuid") @PathParam("ticket") ticket: XdTicketSharingInfo,
                  @Context headers: HttpHeaders): NHDTicket {
        // Called only for its check: a missing or unknown token ends the request with 403 before
        // the ticket is read.
        findAgreement(headers)
        return NHDTicket(ticket, false)
    }

    @DELETE
    @Path("/{ticket}")
    @AuthIgnored
    fun deleteTicket(@Transformer("ticketByUuid") @PathParam("ticket") ticket: XdTicketSharingInfo,
                     @Context headers: HttpHeaders): Response {
        // Same 403 check as getTicket, run before the sharing record is deleted.
        findAgreement(headers)

        ticket.delete()
        flush()
        return Response.ok().build()
    }

    /**
     * The agreement uuid is the text before the first colon; for a token "abc:def" the agreement
     * "abc" is found, and it is returned only if it also accepts the whole token.
     */
    private fun parseAgreement(sharingToken: String): XdAgreement? {
        val splitResult = sharingToken.split(":")
        if (splitResult.isEmpty()) {
            return null
        }
        return XdAgreement.filter { it.uuid eq splitResult[0] }.firstOrNull()
                ?.takeIf { it.acceptsSharingToken(sharingToken) }
    }

    /**
     * A missing header and a token that matches no agreement both end in 403.
     */
    private fun findAgreement(headers: HttpHeaders): XdAgreement {
        val sharedToken = headers.requestHeaders.getFirst(TICKET_SHARING_TOKEN_HEADER)
        if (sharedToken == null) {
            logger.info { "Ticket sharing token is missing" }
            throw ForbiddenException()
        }

        val agreement = parseAgreement(sharedToken)
        if (agreement == null)
            logger.info { "No agreement found for ticket sharing token" }
        return agreement ?: throw ForbiddenException()
    }

    private fun newSharingInfo(agreement: XdAgreement, ticket: NHDTicket): XdTicketSharingInfo {
        // The requester is resolved before anything is created, so an unknown requester leaves no
        // sharing record behind.
        val requester = agreement.resolveUser(ticket.requester?.uuid, ticket.requester?.name)
        if (requester == null) {
            logger.info { "Can't resolve requester of ticket ${ticket.uuid}" }
            throw UnprocessableEntityException()
        }

        val newTicket = XdTicketSharingInfo.new(agreement) {
            uuid = ticket.uuid
            // A missing original_id is stored as 0.
            originalId = ticket.original_id ?: 0
        }

        val xdProject = agreement.project!!
        var description: NHDComment? = null
        var newComments: List<Pair<NHDComment, XdIssueComment>>? = null
        var commandList: ICommandList? = null
        val newIssue = try {
            // The issue, description, comments, custom fields and command are all created as the
            // requester.
            principalManager.setTemporaryServerPrincipal(requester.entity)
            val newIssue = XdIssue.new(requester, xdProject) {
                summary = ticket.subject
                usesMarkdown = true
            }
            newTicket.issue = newIssue
            // A blank subject is replaced by a localized name containing the ticket uuid, so the
            // issue never keeps a blank summary.
            if (newIssue.summary.isNullOrBlank()) {
                newIssue.summary = localizer.localizedMsgInServerLocale("tickets.Zendesk_issue", ticket.uuid)
                logger.error { "Ticket has no subject" }
            }

            // When the agreement has a permitted group, it becomes the issue's only permitted
            // group.
            agreement.permittedGroup?.let {
                newIssue.permittedGroup.clear()
                newIssue.permittedGroup.add(it)
            }

            newTicket.status = ticket.status
            description = processDescription(newTicket, ticket.comments)
            processCustomFields(agreement, ticket, newIssue)
            newComments = processComments(newTicket, ticket)
            if (agreement.syncTags) {
                newTicket.tags = ticket.tags
            }
            // A command made only of whitespace trims to empty and is skipped.
            val command = agreement.command?.trim()
            if (!command.isNullOrEmpty()) {
                val commands = commandService.parse(command, newIssue)
                commands.execute(false)
                commandList = commands
            }

            // Flushed before the principal is unset so the new issue is stored before
            // notifications and the attachment job refer to it.
            flush()
            newIssue
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        // Command errors are reported only after the issue is stored; the leader receives the
        // command list, agreement and ticket.
        commandList?.let {
            try {
                principalManager.setTemporaryServerPrincipal(requester.entity)
                if (it.hasErrors()) {
                    notificationService.notifyCase(zendeskBadCommandNotificationCase, xdProject.leader, newIssue) { params ->
                        params["commands"] = it
                        params["agreement"] = agreement
                        params["ticket"] = ticket
                    }
                }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        }

        // The description comment is passed here so that its attachments go onto the issue itself,
        // while comment attachments go onto their comments.
        try {
            principalManager.setTemporaryServerPrincipal(requester.entity)
            processAttachments(agreement, newIssue, description, newComments)
            flush()
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        return newTicket
    }

    /**
     * Maps the first incoming comment to the issue description when no comment has been mapped yet
     * and records its uuid. In every other case the result is null and the description is left
     * unchanged.
     */
    private fun processDescription(ticketSharingInfo: XdTicketSharingInfo, comments: List<NHDComment>?): NHDComment? {
        if (comments == null) {
            return null
        }
        val newIssue = ticketSharingInfo.issue
        val descriptionComment = when {
            ticketSharingInfo.commentMappedToDescriptionUuid == null && comments.isNotEmpty() -> {
                val comment = comments.first()
                ticketSharingInfo.commentMappedToDescriptionUuid = comment.uuid
                comment
            }
            else -> comments.firstOrNull { ticketSharingInfo.commentMappedToDescriptionUuid == null }
        }
        if (descriptionComment != null) {
            newIssue.description = descriptionComment.body!!
            return descriptionComment
        }
        return null
    }

    private fun processComments(ticketSharingInfo: XdTicketSharingInfo, ticket: NHDTicket): List<Pair<NHDComment, XdIssueComment>> {
        // Comment uuids stored as already handled; these are never turned into comments again,
        // even if the issue comment was deleted.
        val processedComments = ticketSharingInfo.getProcessedComments()
        val newComments = mutableListOf<Pair<NHDComment, XdIssueComment>>()

        ticket.comments?.forEach { nhdComment ->
            val nhdCommentUUID = nhdComment.uuid!!
            var comment = ticketSharingInfo.findCommentByUuid(nhdCommentUUID)
            val isAlreadyProcessedComment = processedComments.contains(nhdCommentUUID)

            // A comment is created only if no issue comment carries its uuid and it is not in the
            // processed set. For example, with A already linked, B blank and C new, only C is
            // created and recorded, and B is checked again on the next update.
            if (comment == null && !isAlreadyProcessedComment) {
                val commentAuthor = ticketSharingInfo.agreement.resolveUser(nhdComment.author!!.uuid, nhdComment.author!!.name!!)
                logger.info { "Resolved comment author: $commentAuthor" }
                // Comments whose author cannot be resolved or whose body is blank are skipped and
                // not recorded, so a later update can still import them.
                if (commentAuthor != null) {
                    val nhdCommentBody = nhdComment.body
                    if (nhdCommentBody != null && nhdCommentBody.isNotBlank()) {
                        comment = XdIssueComment.new(nhdCommentBody, ticketSharingInfo.issue,
                                commentAuthor) {}
                        comment.zendeskCommentUUID = nhdCommentUUID
                        newComments.add(nhdComment to comment)
                    }
                }
            }
        }

        // Only uuids of comments created in this call are added to the processed set.
        ticketSharingInfoService.addProcessedComments(ticketSharingInfo, newComments.map { it.first.uuid }.filterNotNull())
        return newComments
    }

    /**
     * Runs only when the agreement syncs custom fields; null or blank values are skipped, so they
     * never clear a field.
     */
    private fun processCustomFields(agreement: XdAgreement, ticket: NHDTicket, issue: XdIssue) {
        if (agreement.syncCustomFields) {
            ticket.custom_fields?.zd_custom_fields?.forEach {
                val fieldName = it.key
                val fieldValue = it.value
                if (fieldValue != null && fieldValue.isNotBlank()) {
                    ticketSharingInfoService.setCustomFieldIfPossible(issue, fieldName, fieldValue)
                }
            }
        }
    }

    private fun processAttachments(agreement: XdAgreement,
                                   issue: XdIssue,
                                   descriptionComment: NHDComment?,
                                   comments: List<Pair<NHDComment, XdIssueComment>>?) {
        // Runs later on the user-action job queue, outside the request transaction, so each read
        // of the issue is wrapped in its own transaction.
        userActionJobProcessor.queue(object : Job() {
            override fun execute() {
                val idReadable : String = transactional { issue.idReadable }
                try {
                    val reporter : XdUser = transactional { issue.reporter }
                    logger.debug { "Adding attachments for issue $idReadable" }
                    // Description attachments are authored by the issue reporter; comment
                    // attachments are authored by the author of their comment.
                    if (descriptionComment != null) {
                        logger.debug { "Adding attachments for description of issue $idReadable reporter=$reporter" }
                        descriptionComment.attachments?.forEach {
                            // Each attachment gets its own transaction and flush, so stored
                            // attachments stay stored if a later step fails.
                            transactional {
                                runWithFlushAs(reporter) {
                                    logger.debug { "Adding attachment ${it.filename} to issue $idReadable" }
                                    processAttachment(agreement, issue, it, issue.reporter)
                                }
                            }
                        }
                    }
                    // Every write runs as the issue reporter, while the comment's author is still
                    // set as the attachment author.
                    comments?.apply {
                        logger.debug { "Adding attachments for comments of issue $idReadable reporter=$reporter" }
                        forEach {
                            val nhdComment = it.first
                            val xdComment = it.second
                            nhdComment.attachments?.forEach { nhdAttachment ->
                                transactional {
                                    runWithFlushAs(reporter) {
                                        logger.debug { "Adding attachment ${nhdAttachment.filename} to issue $idReadable to comment ${xdComment.xdId}" }
                                        processAttachment(agreement, issue, nhdAttachment, xdComment.author, xdComment)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    logger.warn(e) { "Can't add attachments for issue $idReadable" }
                }
            }
        })
    }

    internal fun processAttachment(agreement: XdAgreement, issue: XdIssue, attachment: NHDAttachment, author: XdUser, comment: XdIssueComment? = null) {
        // Host of the agreement's sender URL, against which every attachment URL is checked.
        val parsed = URL(agreement.senderUrl)
        val url = attachment.url
        // A malformed attachment URL becomes null, so it fails the host check and is only logged.
        val targetUrl = try {
            url?.let { URL(it) }
        } catch (e: MalformedURLException) {
            null
        }
        // only download attachments from the host of the agreement's sender
        if (url != null && url.startsWith("${parsed.protocol}://${parsed.host}") && targetUrl?.host == parsed.host) {
            try {
                val attachmentUrl = attachmentClient.target(url).request()
                val result = attachmentUrl.get()
                val contentType = result.mediaType?.toString()
                // Commons FileUpload item: contents up to the 1000000-byte threshold stay in
                // memory and larger ones go to a temporary file, since no repository is given.
                val dfi = DiskFileItem("file", contentType, false, attachment.filename, 1000000, null)
                result.readEntity(InputStream::class.java).use { inputStream ->
                    inputStream.copyTo(dfi.outputStream)
                }
                // The new attachment is added to the issue and, for comment attachments, also to
                // that comment.
                XdIssueAttachment.new(dfi) {
                    this.author = author
                    issue.addAttachment(this)
                    comment?.addAttachment(this)
                }
            } catch (e: Exception) {
                logger.warn(e) { "Can't process attachment ${attachment.filename}" }
            }
        } else {
            // URLs outside the sender's host are not downloaded; the attempt goes to the security
            // log instead.
            securityLogger.info { "trying to access $url from Zendesk integration ${agreement.senderUrl}." }
        }
    }

    // Runs the action on behalf of the given user and flushes the changes
    private inline fun <R> runWithFlushAs(user: XdUser, action: () -> R): R {
        // The finally block unsets the principal even when the action or the flush throws.
        try {
            principalManager.setTemporaryServerPrincipal(user.entity)
            val result = action()
            flush()
            return result
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Supplies the logger and securityLogger used by the methods above.
     */
    companion object : KSecurityLogging()
}
