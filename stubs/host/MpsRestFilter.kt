/* Stand-in for the host's API (jetbrains.mps.webr.rpc.rest.filter.runtime): resources run in a transaction. */
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
