/* Stand-in for the host's API (jetbrains.springframework.configuration.runtime): beans by name. */
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)
}

/** A bean that the host calls once every bean is made. */
abstract class ServiceLocatorAdapter {
    open fun onAfterInit() {}
    open fun getDependeeNames(): List<String> = emptyList()
}
