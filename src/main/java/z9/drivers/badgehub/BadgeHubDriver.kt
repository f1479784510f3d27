package z9.drivers.badgehub

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    BadgeHubDriver::class.java,
    "z9.drivers.badgehub",
    "BadgeHubDriver"
)

/**
 * Writes the webhook events that BadgeHubCallbackPublisher queues to the database, one at a time on
 * its own thread, so the webhook answers at once and two events for one person never interleave.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class BadgeHubDriver : DriverBase(logger) {
    companion object {
        const val NAME = "BadgeHub Driver"

        // How long the worker waits for a task before it looks at the stopping flag again.
        private const val POLL_MILLIS = 500L
    }

    @Volatile
    private var stopping: Boolean = false
    private val queue = LinkedBlockingQueue<QueueableBadgeHubTask>()
    private var dbFacade: DbFacade? = null
    private var workerThread: Thread? = null

    fun submitQueueableBadgeHubTask(task: QueueableBadgeHubTask) {
        logger.debug("${task.logPrefix}submitQueueableBadgeHubTask: eventId=${task.badgeHubUser.id}")
        queue.put(task)
    }

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        logger.info("run")
        dbFacade = DbFacade(logger, daemonGlobals)
        val thread = Thread(threadGroup, { workLoop() }, NAME)
        workerThread = thread
        thread.start()
        logger.info("run: complete")
    }

    private fun workLoop() {
        // Each queued task was answered 200, so the ones still queued at stop are written before
        // the worker ends; stop's interrupt only wakes the wait.
        while (!stopping || queue.isNotEmpty()) {
            val task = try {
                queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                continue
            } ?: continue
            // A task that fails before its transaction (no database connection, say) must not end
            // the worker, or every later webhook would be queued and never written.
            try {
                processTask(task)
            } catch (e: Exception) {
                logger.error("${task.logPrefix}workLoop: eventId=${task.badgeHubUser.id} not processed: ${e}", e)
            }
        }
        logger.info("workLoop: stopped")
    }

    /**
     * One transaction a task. A failed task is rolled back and logged, and the worker goes on with
     * the next one.
     */
    private fun processTask(task: QueueableBadgeHubTask) {
        val session = dbFacade!!.openSession()
        try {
            val transaction = session.beginTransaction()
            try {
                val account = task.evtAccountRef?.unid?.let { session.get(Account::class.java, it) }
                Domain2BadgeHub(task.logPrefix, task.defaultLanguage)
                    .processBadgeHubUser(session, account, task.badgeHubUser, task.accountIdentifier)
                transaction.commit()
            } catch (e: Exception) {
                logger.error("${task.logPrefix}processTask: error processing eventId=${task.badgeHubUser.id}: ${e}", e)
                if (transaction.isActive) {
                    transaction.rollback()
                }
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    override fun stop() {
        logger.info("stop")
        stopping = true
        workerThread?.interrupt()
    }

    override fun join(millis: Int) {
        workerThread?.join(millis.toLong())
    }

    override fun onDbChanges(changes: List<DbChange>) {
    }

    override fun getThreads(): List<Thread>? = workerThread?.let { listOf(it) }
}
