/* Stand-in for the host's API (jetbrains.youtrack.api.l10n): the host's own messages, and the plug-in's from the resource bundle "messages". */
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

class Localizer {
    private val bundle get() = ResourceBundle.getBundle("messages", Locale.ROOT)
    private val hostMessages = mapOf("FieldRequiredException.{0}_is_required" to "{0} is required")

    /** The message of [key] with its arguments; the key itself where no message has it. */
    fun localizedMsg(key: String, vararg args: Any?): String =
            MessageFormat.format(if (bundle.containsKey(key)) bundle.getString(key) else hostMessages[key] ?: key, *args)

    fun localizedMsgInServerLocale(key: String, vararg args: Any?) = localizedMsg(key, *args)
}

val localizer = Localizer()
