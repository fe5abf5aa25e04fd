/*
 * Handles merged issue events for issues linked to Zendesk and passes the issue and the merge
 * author to TicketSharingInfoService.syncWithZendesk.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.charisma.main.RuleEngineImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.zendesk.TicketSharingInfoService
import jetbrains.youtrack.zendesk.persistent.ticketInfo

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ZendeskEventMergeConsumer : RuleEngineImpl(), EventMergeConsumer {

    @Autowired
    private lateinit var ticketsService: TicketSharingInfoService

    /**
     * Merges are handled only for issues that have ticketInfo, and only when isIgnoreThread() is
     * false.
     */
    override fun isEnabled(issue: Entity) = issue.toXd<XdIssue>().ticketInfo != null && !isIgnoreThread()

    override fun onMerge(merge: EventMerge) {
        // The merge's container and author are converted with toXd before the sync.
        ticketsService.syncWithZendesk(merge.container.toXd(), merge.author.toXd())
    }
}
