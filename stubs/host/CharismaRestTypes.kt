/* Stand-in for the host's API (jetbrains.charisma.customfields.rest): a project's field over REST. */
package jetbrains.charisma.customfields.rest

import jetbrains.youtrack.gaprest.db.DatabaseEntity

class ProjectCustomField : DatabaseEntity()
