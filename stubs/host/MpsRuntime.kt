/* Stand-in for the host's API (jetbrains.mps.internationalization.runtime): a message key with arguments. */
package jetbrains.mps.internationalization.runtime

import jetbrains.youtrack.api.l10n.localizer

class LocalizationObject(val key: String, val args: Array<Any?>) {
    override fun toString() = localizer.localizedMsg(key, *args)
}
