// Stands in for the host server's daemon start: it reads the settings, runs the BadgeHub drivers
// and stops them on shutdown. Nothing of the host's own work is done here.
package z9.daemon

import com.google.gson.Gson
import java.io.File
import z9.drivers.badgehub.BadgeHubCallbackPublisher
import z9.drivers.badgehub.BadgeHubDriver

object Z9Daemon {
    /** Runs the driver before the publisher, so no webhook is taken before its task can be queued. */
    @JvmStatic
    fun start(daemonConfig: DaemonConfig): Z9DaemonGlobals {
        val daemonGlobals = Z9DaemonGlobals(daemonConfig)
        daemonGlobals.driverContainers.add(BadgeHubDriver())
        daemonGlobals.driverContainers.add(BadgeHubCallbackPublisher())
        val threadGroup = ThreadGroup("drivers")
        daemonGlobals.driverContainers.all.forEach { it.driver.run(daemonGlobals, threadGroup) }
        return daemonGlobals
    }

    /** Stops the publisher before the driver, so no webhook is taken after the driver's last task. */
    @JvmStatic
    fun stop(daemonGlobals: Z9DaemonGlobals) {
        daemonGlobals.driverContainers.all.reversed().forEach { it.driver.stop() }
        daemonGlobals.driverContainers.all.forEach { it.driver.join(5000) }
        daemonGlobals.sessionFactory.close()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val settingsFile = File(args.firstOrNull() ?: "daemon-settings.json")
        val daemonConfig = Gson().fromJson(settingsFile.readText(), DaemonConfig::class.java)
        val daemonGlobals = start(daemonConfig)
        Runtime.getRuntime().addShutdownHook(Thread { stop(daemonGlobals) })
    }
}
