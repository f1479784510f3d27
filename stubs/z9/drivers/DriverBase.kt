// Stands in for the host server's driver base class: the daemon runs, stops and joins each driver.
package z9.drivers

import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange

abstract class DriverBase(@Suppress("unused") private val driverLogger: Logger) {
    abstract fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)
    abstract fun stop()
    abstract fun join(millis: Int)
    abstract fun onDbChanges(changes: List<DbChange>)
    abstract fun getThreads(): List<Thread>?
}
