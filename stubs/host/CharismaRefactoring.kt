/* Stand-in for the host's API (jetbrains.charisma.refactoring): data migrations that the host applies once. */
package jetbrains.charisma.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData

interface Refactoring {
    fun getName(): String
    fun apply(meta: XdApplicationMetaData)
}

abstract class RefactoringList {
    abstract fun getRefactorings(): List<Refactoring>
}
