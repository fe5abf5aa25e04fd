/*
 * Keeps the YouTrack side of a Zendesk ticket-sharing link in step: it reads and writes the shared
 * ticket status through the agreement's status field, copies Zendesk values into issue custom
 * fields, and queues pushes of an issue back to Zendesk. It also tracks which comment ids have
 * already been handled, stored on XdTicketSharingInfo as a gzip-compressed blob with one id per
 * line. addProcessedComments and findOrCreateCommentUUID both rebuild that blob from what
 * getProcessedComments returns. Status reads and writes only take effect when the agreement allows
 * public comments.
 */
package jetbrains.youtrack.zendesk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.core.execution.JobProcessorAdapter
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.getPrincipalManager
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.ticketInfo
import jetbrains.youtrack.zendesk.persistent.zendeskCommentUUID
import jetbrains.youtrack.zendesk.rest.integration.NHDRest
import jetbrains.youtrack.zendesk.rest.integration.resources.UnprocessableEntityException

import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Service

@Service("ticketSharingInfoService")
class TicketSharingInfoService {

    /**
     * This is a getter rather than a stored field, so the job processor bean is looked up each
     * time a sync is queued.
     */
    private val integrationsJobProcessor: JobProcessorAdapter
        get() = ServiceLocator.getBean("integrationsJobProcessor") as JobProcessorAdapter

    /**
     * Example: a status field holding "Open" yields "open", but only if AVAILABLE_STATUSES
     * contains "open". An unknown value, an unset field or a missing status field all give null.
     */
    fun getTicketStatus(ticketSharingInfo: XdTicketSharingInfo): String? =
            if (!ticketSharingInfo.agreement.allowsPublicComments) {
                null
            } else {
                ticketSharingInfo.agreement.statusField
                        ?.prototype?.getValues(ticketSharingInfo.issue)?.firstOrNull()
                        ?.name?.toLowerCase()
                        ?.let { if (XdTicketSharingInfo.AVAILABLE_STATUSES.contains(it)) it else null }
            }

    /**
     * Does nothing when public comments are off. Otherwise the status must be non-null and a
     * status field must be configured, or UnprocessableEntityException is thrown. When findElement
     * returns null, a new bundle element named after the status is created, so any status string
     * can be set.
     */
    fun setTicketStatus(xdTicketSharingInfo: XdTicketSharingInfo, status: String?) {
        val agreement = xdTicketSharingInfo.agreement
        if (agreement.allowsPublicComments) {
            if (status == null) {
                logger.warn { "Can't create issue with empty status." }
                throw UnprocessableEntityException()
            }

            val statusField = agreement.statusField
            if (statusField == null) {
                logger.warn {  "Status field not specified in Zendesk Agreement." }
                throw UnprocessableEntityException()
            }

            val bundle = statusField.bundleEntity!!.toXd<XdFieldBundle>()
            val field = bundle.findElement(status) ?: bundle.createElement(status)
            statusField.prototype.setValue(xdTicketSharingInfo.issue, field)
        }
    }

    /**
     * Rewrites the whole blob as the existing set plus the new ids. Duplicates within ids are
     * written twice but collapse on read, because getProcessedComments returns a set. Since that
     * set also holds commentMappedToDescriptionUuid, that id is persisted into the blob as well.
     */
    fun addProcessedComments(sharingInfo: XdTicketSharingInfo, ids: Iterable<String>) {
        val stream = ByteArrayOutputStream()
        try {
            val os = GZIPOutputStream(stream)
            (getProcessedComments(sharingInfo) + ids)
                    .forEach {
                        os.write(it.toByteArray())
                        os.write('\n'.toInt())
                    }
            // Closing writes the gzip trailer; taking the buffer's bytes before this would leave
            // an incomplete archive.
            os.close()
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }

        sharingInfo.processedComments = ByteArrayInputStream(stream.toByteArray())
    }

    /**
     * Returns a hash set, so order is lost and repeated ids appear once. With no blob stored, the
     * result holds only the description comment id, or is empty if that is null too.
     */
    fun getProcessedComments(sharingInfo: XdTicketSharingInfo): Collection<String> {
        val lines = hashSetOf<String>()

        sharingInfo.commentMappedToDescriptionUuid?.let { lines.add(it) }
        if (sharingInfo.processedComments == null) {
            return lines
        }

        try {
            val stream = GZIPInputStream(sharingInfo.processedComments)
            lines.addAll(stream.bufferedReader().readLines())
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }

        return lines
    }

    /**
     * The id is the SHA-1 of the sender URL, the literal "comment" and the entity id, so the same
     * comment and sender always give the same value. It is generated only once and recorded at
     * once, so a comment that got its id here is listed by getProcessedComments.
     */
    fun findOrCreateCommentUUID(sharingInfo: XdTicketSharingInfo, comment: XdIssueComment): String {
        if (comment.zendeskCommentUUID == null) {
            comment.zendeskCommentUUID = MessageDigestUtil.sha1(sharingInfo.senderUrl + "comment" + comment.entity.toIdString())
            addProcessedComments(sharingInfo, listOf(comment.zendeskCommentUUID!!))
        }

        return comment.zendeskCommentUUID!!
    }


    /**
     * Keys with no matching custom field in the issue's project are skipped without error. For
     * bundle-typed fields the value is matched by element name, with a new element created when
     * none matches, and it replaces any existing values. Other types parse the string with
     * createValueFromString.
     */
    fun setCustomFieldIfPossible(issue: XdIssue, key: String, value: String) {
        val id = issue.idReadable
        getProjectCustomField(issue.project, key)?.let {
            logger.info {  "updating issue $id from zendesk: setting field value '$value' for '$key' field" }
            val prototype = it.prototype
            val type = prototype.type
            if (type is BundleCustomFieldType) {
                val bpcf = it as XdBundleProjectCustomField
                val field = bpcf.bundle.children.filter { eq(it.name, value) }.firstOrNull() ?: bpcf.bundle.createElement(value)
                prototype.setValues(issue, listOf(field))
            } else {
                val typedValue = it.createValueFromString(value)
                (type as SimpleCustomFieldType<Any>).setValue(issue.entity, prototype.entity, typedValue)
            }
        }
    }

    /**
     * Does nothing for issues without ticketInfo. Otherwise it queues a job, named after the
     * readable issue id and delayed by JOB_QUEUE_INTERVAL, that pushes the ticket through NHDRest.
     * ignoreStatus is passed to putTicket unchanged.
     */
    fun syncWithZendesk(issue: XdIssue, author: XdUser, ignoreStatus: Boolean = false) {
        issue.ticketInfo?.let { ticketSharingInfo ->
            integrationsJobProcessor.queueIn(object : CharismaJob(issue.idReadable) {
                override fun execute() {
                    val principalManager = getPrincipalManager()
                    try {
                        // The push runs under the author's identity. The finally block clears the
                        // temporary principal even when putTicket throws, so it does not stay set
                        // for later work.
                        principalManager.setTemporaryServerPrincipal(author.entity)
                        // The job runs later on the processor, so it opens its own transaction
                        // before reading the captured entities.
                        transactional {
                            NHDRest(ticketSharingInfo.agreement).putTicket(ticketSharingInfo, ignoreStatus)
                        }
                    } finally {
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                }
            }, JOB_QUEUE_INTERVAL)
        }

    }

    companion object: KLogging() {

        /**
         * Delay handed to queueIn for every job queued by syncWithZendesk.
         */
        private const val JOB_QUEUE_INTERVAL = 60L
    }
}
