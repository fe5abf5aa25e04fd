/* Stand-in for the maker's persistence library (jetbrains.exodus.core.crypto). */
package jetbrains.exodus.core.crypto

import java.security.MessageDigest

object MessageDigestUtil {
    @JvmStatic
    fun sha1(value: String): String = MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
