/* Stand-in for the host's API (jetbrains.charisma.persistence.user): a user over REST. */
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.DatabaseEntity

class User : DatabaseEntity()
