/*
 * Starts a real daemon for tests, with the webhook server switched on at a free local port and a
 * private in-memory H2 database. It offers a transaction helper, controllers found by the hash of
 * a secret, and HTTP posts that carry the account and global secret headers. send posts an event
 * and then waits, through a sentinel person, until the driver has written it. The top-level person
 * and event functions build the plain maps that the tests turn into JSON.
 */
package z9

import com.google.gson.Gson
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger
import org.hibernate.Session
import z9.config.BadgeHubCallbackPublisherConfig
import z9.daemon.DaemonConfig
import z9.daemon.Z9Daemon
import z9.drivers.badgehub.BadgeHubDefs
import z9.om.Account
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller

/**
 * Both the daemon's configured secret and the header that post sends by default, so the two match
 * unless a test changes one of them.
 */
const val GLOBAL_SECRET = "global-secret"

/** The daemon as the host starts it, on a free local port and a fresh in-memory database. */
class TestDaemon(apiClientSecret: String? = GLOBAL_SECRET) : AutoCloseable {
    companion object {
        /**
         * Gives each daemon a database of its own name; DB_CLOSE_DELAY=-1 keeps H2's in-memory
         * data alive while no connection is open.
         */
        private val databases = AtomicInteger()
    }

    /**
     * Port 0 asks the system for a free port; the socket is closed at once so the daemon can bind
     * that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val globals = Z9Daemon.start(DaemonConfig(
        "jdbc:h2:mem:test${databases.incrementAndGet()};DB_CLOSE_DELAY=-1",
        BadgeHubCallbackPublisherConfig(apiClientSecret, BadgeHubCallbackPublisherConfig.WebServerConfig(true, port))
    ))
    private val http = HttpClient.newHttpClient()
    private val sentinels = AtomicInteger()

    fun <T> tx(block: (Session) -> T): T {
        val session = globals.sessionFactory.openSession()
        try {
            val transaction = session.beginTransaction()
            // The commit happens only when the block returns; if it throws, nothing is committed
            // and the session is still closed. Anything returned is detached from the session.
            return block(session).also { transaction.commit() }
        } finally {
            session.close()
        }
    }

    /** A BADGEHUB controller found by the hash of accountSecret, with a new account unless told not to. */
    fun addController(accountSecret: String, withAccount: Boolean = true): Account? = tx { session ->
        val account = if (withAccount) Account().also { session.persist(it) } else null
        session.persist(Controller().apply {
            devPlatform = DevPlatform.BADGEHUB
            // The webhook's account secret is hashed the same way to find the controller, so this
            // is the only link between the secret and the controller.
            externalId = BadgeHubDefs.hashAccountSecretToExternalId(accountSecret)
            this.account = account
        })
        account
    }

    fun request(method: String, path: String, body: String = "", headers: Map<String, String> = emptyMap()): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body))
        headers.forEach { (name, value) -> builder.header(name, value) }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    fun post(body: String, accountSecret: String?, globalSecret: String? = GLOBAL_SECRET): HttpResponse<String> =
        request("POST", "/badgehub/webhook", body,
            listOfNotNull(accountSecret?.let { "X-BadgeHub-Account-Secret" to it }, globalSecret?.let { "X-BadgeHub-Secret" to it }).toMap())

    fun credHolder(uuid: String): CredHolder? = tx { session ->
        session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uuid", CredHolder::class.java)
            .setParameter("uuid", uuid).list().firstOrNull()
    }

    /**
     * Posts the event, then a person of its own behind it; the driver works in order, so once that
     * person stands in the database the event has been run.
     */
    fun send(event: Map<String, Any?>, accountSecret: String) {
        check(post(Gson().toJson(event), accountSecret).statusCode() == 200)
        // The counter makes every sentinel new, so an earlier sentinel cannot end the wait early.
        val sentinel = "sentinel-${sentinels.incrementAndGet()}"
        check(post(Gson().toJson(event(person(sentinel))), accountSecret).statusCode() == 200)
        val deadline = System.currentTimeMillis() + 10_000
        while (credHolder(sentinel) == null) {
            // Gives up after 10 seconds, checking every 20 ms.
            check(System.currentTimeMillis() < deadline) { "driver did not run $sentinel" }
            Thread.sleep(20)
        }
    }

    /**
     * Stops the daemon and its driver thread.
     */
    override fun close() = Z9Daemon.stop(globals)
}

fun person(uid: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
    mapOf("uid" to uid, "firstname" to "Ada", "lastname" to "Lovelace", "idnumber" to "42", "activestatus" to true) + fields

/**
 * The type is the first entry of events. Credentials and security groups default to null, which
 * the group test shows leaves existing bindings alone, while an empty list clears them.
 */
fun event(
    entity: Map<String, Any?>,
    credentials: List<Map<String, Any?>>? = null,
    securitygroups: List<Map<String, Any?>>? = null,
    events: List<String> = listOf("EntityUpdated")
): Map<String, Any?> = mapOf(
    "id" to "evt-${entity["uid"]}", "type" to events.first(), "source" to "badgehub", "specversion" to "1.0",
    "data" to mapOf("uid" to "data-${entity["uid"]}", "events" to events, "entity" to entity,
        "credentials" to credentials, "securitygroups" to securitygroups)
)
