/*
 * Turns a string value registered under the name "ticketByUuid" into the XdTicketSharingInfo
 * entity whose uuid matches.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

@Component("zendesk.TicketByUuidRestStringReader")
class TicketByUuidRestStringReader : TransformerStringReader<XdTicketSharingInfo>("ticketByUuid") {
	override fun fromString(source: String): XdTicketSharingInfo {
		return transactional {
			// Runs inside a transaction; if several entities share the uuid, the first match is
			// returned, and if none matches, RESTNotFoundException is thrown with the uuid in its
			// message.
			XdTicketSharingInfo.filter { it.uuid eq source }.firstOrNull()
				?: throw RESTNotFoundException("Ticket with uuid [ $source ] not found.")
		}
	}
}
