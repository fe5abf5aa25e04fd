/*
 * Registers a two-way link in the persistent model between issues and their ticket sharing info
 * records when the application starts, so that each side can be reached from the other. Spring
 * injects the model metadata before start runs. Stop does nothing, so the link stays registered.
 */
package jetbrains.youtrack.zendesk

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.zendesk.persistent.XdTicketSharingInfo
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class ZendeskModelPlugin : AppLifecycleListener {

    @Autowired
    private lateinit var modelMetaData: ModelMetaData

    override fun stop() = Unit

    override fun start() {
        // The issue end allows zero or one sharing info, while the info end needs exactly one
        // issue. Each end's four flags follow its cardinality, in argument order.
        modelMetaData.addAssociation(
            XdIssue.entityType,
            XdTicketSharingInfo.entityType,
            AssociationType.Undirected,

            XdTicketSharingInfo.ISSUE_TO_INFO_ASSOCIATION_NAME,
            AssociationEndCardinality._0_1,
            true,
            false,
            false,
            true,

            XdTicketSharingInfo.INFO_TO_ISSUE_ASSOCIATION_NAME,
            AssociationEndCardinality._1,
            false,
            true,
            true,
            false
        )
    }
}
