/* Stand-in for the host's API (jetbrains.mps.webr.rpc.rest.runtime): resources, path parameter readers, filter bindings. */
package jetbrains.mps.webr.rpc.rest.runtime

import javax.ws.rs.container.ContainerRequestFilter

interface Resource

/** A path parameter turned into an entity by the reader of that name. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val value: String)

abstract class TransformerStringReader<T>(val name: String) {
    abstract fun fromString(source: String): T
}

/** Puts [filter] on the resources that carry [annotation]. */
class AnnotationFilterConfig(val annotation: Class<out Annotation>, val filter: Class<out ContainerRequestFilter>)
