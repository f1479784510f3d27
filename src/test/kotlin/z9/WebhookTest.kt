/*
 * Exercises the BadgeHub webhook through a TestDaemon and checks the health check, the OPTIONS
 * handshake, subscription validation and deletion, the status code a lookup event gets for each
 * kind of bad secret, and that an accepted event is stored as a cred holder. The last two tests
 * reach past the web layer into the running BadgeHubDriver and queue tasks on it directly. One
 * daemon is shared by every test and closed once after all of them. Tests that need a broken or
 * differently configured daemon make their own and close it through use.
 */
package z9

import com.google.gson.Gson
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.drivers.badgehub.BadgeHubDriver
import z9.drivers.badgehub.QueueableBadgeHubTask
import z9.drivers.badgehub.om.BadgeHubUser
import z9.om.dev.types.Controller
import z9.om.evt.EvtDevRef

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebhookTest {
    private val daemon = TestDaemon()
    /**
     * The account returned for the shared secret; the JSON-event test compares the stored person's
     * account unid with it.
     */
    private val account = daemon.addController("account-secret")

    @AfterAll
    fun stop() = daemon.close()

    @Test
    fun healthCheck() {
        val response = daemon.request("GET", "/badgehub/health-check")
        assertEquals(200, response.statusCode())
        assertTrue(response.body().contains("\"healthy\""))
    }

    @Test
    fun optionsHandshake() {
        val response = daemon.request("OPTIONS", "/badgehub/webhook", headers = mapOf("WebHook-Request-Origin" to "eventgrid"))
        assertEquals(200, response.statusCode())
        assertEquals("*", response.headers().firstValue("WebHook-Allowed-Origin").get())
        assertEquals("*", response.headers().firstValue("WebHook-Allowed-Rate").get())
    }

    @Test
    fun subscriptionValidationEchoesCodeAndRefusesMissingOne() {
        // Wraps the given data map in a subscription-validation event with CloudEvents fields, so
        // each case differs only in its data.
        fun validation(data: Map<String, Any?>) = Gson().toJson(mapOf("id" to "v", "source" to "grid", "specversion" to "1.0",
            "type" to "Microsoft.EventGrid.SubscriptionValidationEvent", "data" to data))
        val response = daemon.post(validation(mapOf("validationCode" to "code-123")), null, null)
        assertEquals(200, response.statusCode())
        assertEquals(mapOf("validationResponse" to "code-123"), Gson().fromJson(response.body(), Map::class.java))
        // Data that has only a validationUrl and no validationCode is expected to get 400.
        assertEquals(400, daemon.post(validation(mapOf("validationUrl" to "u")), null, null).statusCode())
    }

    @Test
    fun subscriptionDeletedIsAcknowledged() {
        val body = Gson().toJson(mapOf("id" to "d", "type" to "SubscriptionDeletedEvent", "source" to "grid", "specversion" to "1.0"))
        val response = daemon.post(body, null, null)
        assertEquals(200, response.statusCode())
        assertTrue(response.body().contains("acknowledged"))
    }

    @Test
    fun lookupAnswers() {
        val body = Gson().toJson(event(person("lookup-1")))
        // Expected codes, case by case: no secret gives 400, the known secret with a null second
        // secret gives 401, an unknown secret gives 404, and the known secret with a wrong second
        // secret gives 401.
        assertEquals(400, daemon.post(body, null).statusCode())
        assertEquals(401, daemon.post(body, "account-secret", null).statusCode())
        assertEquals(404, daemon.post(body, "unknown-secret").statusCode())
        assertEquals(401, daemon.post(body, "account-secret", "wrong-secret").statusCode())
        // A controller added with withAccount = false is known but has no account, and its lookup
        // is expected to give 422.
        daemon.addController("orphan-secret", withAccount = false)
        assertEquals(422, daemon.post(body, "orphan-secret").statusCode())
        // With apiClientSecret set to null, even a known controller with an account is expected to
        // get 500.
        TestDaemon(apiClientSecret = null).use { unconfigured ->
            unconfigured.addController("account-secret")
            assertEquals(500, unconfigured.post(body, "account-secret").statusCode())
        }
    }

    @Test
    fun jsonEventEndsAsCredHolderOfTheControllersAccount() {
        daemon.send(event(person("person-1")), "account-secret")
        val credHolder = daemon.credHolder("person-1")!!
        assertEquals(account!!.unid, credHolder.account!!.unid)
        assertEquals("Ada", credHolder.first)
    }

    @Test
    fun driverOutlivesATaskThatCannotReachTheDatabase() {
        TestDaemon().use { broken ->
            val driver = broken.globals.driverContainers.find(BadgeHubDriver::class.java)!!.driver as BadgeHubDriver
            // Closing the session factory makes every database call from the driver's task fail.
            broken.globals.sessionFactory.close()
            val user = Gson().fromJson(Gson().toJson(event(person("no-db"))), BadgeHubUser::class.java)
            driver.submitQueueableBadgeHubTask(QueueableBadgeHubTask(null, EvtDevRef(Controller()), user, "hashed:x", "en", ""))
            // Waits for the worker to take the queued task and fail on the closed database.
            Thread.sleep(1500)
            // single() also fails unless the driver reports exactly one thread.
            assertTrue(driver.getThreads()!!.single().isAlive)
        }
    }

    @Test
    fun driverWritesTheTasksQueuedBeforeItStops() {
        TestDaemon().use { stopping ->
            val driver = stopping.globals.driverContainers.find(BadgeHubDriver::class.java)!!.driver as BadgeHubDriver
            val uids = (1..20).map { "queued-$it" }
            for (uid in uids) {
                val user = Gson().fromJson(Gson().toJson(event(person(uid))), BadgeHubUser::class.java)
                driver.submitQueueableBadgeHubTask(QueueableBadgeHubTask(null, EvtDevRef(Controller()), user, "hashed:x", "en", ""))
            }
            // The 20 tasks are queued before stop, so the test expects the driver to write all of
            // them before its thread ends.
            driver.stop()
            driver.join(5000)
            // filter keeps the order of uids, so the lists are equal only when all 20 people
            // exist; one missing uid leaves 19 entries and fails the test.
            assertEquals(uids, uids.filter { stopping.credHolder(it) != null })
        }
    }
}
