/*
 * Supplies the two refactorings of this package through getRefactorings, and is registered as a
 * Spring component.
 */
package jetbrains.youtrack.zendesk.refactoring

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.charisma.refactoring.RefactoringList
import org.springframework.stereotype.Component

@Component
class ZendeskRefactorings : RefactoringList() {

    /**
     * Builds new instances on each call, with the policy refactoring listed before the comment
     * mapping refactoring.
     */
    override fun getRefactorings(): List<Refactoring> {
        return listOf(
                SetUserResolutionPolicyRefactoring(),
                InitCommentToDescriptionUuid()
        )
    }
}
