/* Stand-in for the host's API (jetbrains.charisma.customfields.complex.common): bundle fields. */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField

class BundleCustomFieldType : CustomFieldType()

typealias XdBundleProjectCustomField = XdProjectCustomField
