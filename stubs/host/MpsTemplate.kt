/* Stand-in for the host's API (jetbrains.mps.webr.runtime.templateComponent). */
package jetbrains.mps.webr.runtime.templateComponent

class LocalizedLogicException(cause: Throwable) : RuntimeException(cause.message, cause)
