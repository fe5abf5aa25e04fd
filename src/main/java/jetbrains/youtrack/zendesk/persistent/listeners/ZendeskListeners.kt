/*
 * After initialisation, registers the Zendesk listeners with the events multiplexer. XdAgreement
 * gets two listeners: one syncs acceptance, and one assigns a UUID. Ticket and user sharing info
 * each get only the UUID listener.
 */
package jetbrains.youtrack.zendesk.persistent.listeners

import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.youtrack.zendesk.persistent.XdUserSharingInfo

import kotlinx.dnq.listener.addListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ZendeskListeners : ServiceLocatorAdapter() {

    @Autowired
    lateinit var eventsMultiplexer: IEventsMultiplexer


    override fun onAfterInit() {
        eventsMultiplexer.addListener(XdAgreement, AgreementListener())
        eventsMultiplexer.addListener(XdAgreement, NewNHDListener<XdAgreement>())
        eventsMultiplexer.addListener(XdTicketSharingInfo, NewNHDListener<XdTicketSharingInfo>())
        eventsMultiplexer.addListener(XdUserSharingInfo, NewNHDListener<XdUserSharingInfo>())
    }

    /**
     * An empty list means this service declares no named dependees.
     */
    override fun getDependeeNames(): List<String> = emptyList()
}
