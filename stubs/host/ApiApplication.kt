/* Stand-in for the host's API (jetbrains.youtrack.api.application). */
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}
