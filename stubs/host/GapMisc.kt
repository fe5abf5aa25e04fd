/* Stand-in for the host's API (jetbrains.youtrack.gaprest.filters): resources that need no login. */
package jetbrains.youtrack.gaprest.filters

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class AuthIgnored
