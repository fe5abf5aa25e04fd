/*
 * Turns a REST string parameter into the XdAgreement whose uuid equals it, querying inside a
 * transaction and reporting not-found when nothing matches.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

@Component("zendesk.AgreementByUuidRestStringReader")
class AgreementByUuidRestStringReader: TransformerStringReader<XdAgreement>("agreementByUuid") {

    override fun fromString(source: String): XdAgreement = transactional {
        // No match throws RESTNotFoundException quoting the given text instead of returning null;
        // if several agreements share the uuid, firstOrNull keeps one.
        XdAgreement.filter { it.uuid eq source }.firstOrNull() ?: throw RESTNotFoundException("Agreement with uuid [ $source ] not found.")
    }
}
