/* Stand-in for the maker's persistence library (jetbrains.exodus.query.metadata): the model's associations. */
package jetbrains.exodus.query.metadata

enum class AssociationType { Directed, Undirected }

enum class AssociationEndCardinality { _0_1, _1, _0_n, _1_n }

class AssociationEnd(val name: String, val cardinality: AssociationEndCardinality, val flags: List<Boolean>)

class Association(val sourceType: String, val targetType: String, val type: AssociationType, val sourceEnd: AssociationEnd, val targetEnd: AssociationEnd)

class ModelMetaData {
    val associations = mutableListOf<Association>()

    /**
     * Unlike Xodus's ModelMetaDataImpl, which files both ends under the entity types' metadata and
     * returns the association, this stub only appends it to associations.
     */
    fun addAssociation(sourceEntityName: String, targetEntityName: String, type: AssociationType,
                       sourceName: String, sourceCardinality: AssociationEndCardinality,
                       sourceCascadeDelete: Boolean, sourceClearOnDelete: Boolean,
                       sourceTargetCascadeDelete: Boolean, sourceTargetClearOnDelete: Boolean,
                       targetName: String, targetCardinality: AssociationEndCardinality,
                       targetCascadeDelete: Boolean, targetClearOnDelete: Boolean,
                       targetTargetCascadeDelete: Boolean, targetTargetClearOnDelete: Boolean) {
        associations.add(Association(sourceEntityName, targetEntityName, type,
                AssociationEnd(sourceName, sourceCardinality, listOf(sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete)),
                AssociationEnd(targetName, targetCardinality, listOf(targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete))))
    }
}
