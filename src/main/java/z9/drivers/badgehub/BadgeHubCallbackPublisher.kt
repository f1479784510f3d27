/*
 * Runs a Javalin HTTP server that receives webhook CloudEvents, authenticates each one through two
 * request headers against a controller record, and queues the event data for BadgeHubDriver. run
 * stores the config, a DbFacade and the daemon globals, and only then calls startWebServer,
 * because the route handlers read those fields for every request. A POST moves through
 * handleWebhook: it parses the body into BadgeHubUser, answers subscription validation and
 * deletion events at once, checks the headers, and takes event data from either the Avro
 * data_base64 field or the JSON data field. It then resolves the account with
 * lookupAccountFromHeader inside a short database session, builds a QueueableBadgeHubTask and
 * submits it. Each failure is mapped to a specific HTTP status.
 */
package z9.drivers.badgehub

import com.google.gson.Gson

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import io.javalin.http.Context
import io.javalin.http.HandlerType

import org.hibernate.Session

import z9.config.BadgeHubCallbackPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.badgehub.om.BadgeHubEventData
import z9.drivers.badgehub.om.BadgeHubJson
import z9.drivers.badgehub.om.BadgeHubUser
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.util.Logging
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    BadgeHubCallbackPublisher::class.java,
    "z9.drivers.badgehub",
    "BadgeHubCallbackPublisher"
)

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class BadgeHubCallbackPublisher : DriverBase(logger) {
    companion object {
        val PLATFORM = DevPlatform.BADGEHUB
        const val NAME = "BadgeHub Callback Publisher"
        /**
         * Language passed to the task when the matched controller has no language of its own.
         */
        const val DEFAULT_DEFAULT_LANGUAGE = "en"
    }

    // Written only by stop(). It is volatile so that a write made on the stopping thread is
    // visible to other threads.
    @Volatile
    private var stopping: Boolean = false
    // Stays null when the web server is disabled, which is why stop() reaches it through a safe
    // call.
    private var javalin: Javalin? = null
    private var dbFacade: DbFacade? = null
    private var daemonGlobals: Z9DaemonGlobals? = null
    private var badgeHubCallbackPublisherConfig: BadgeHubCallbackPublisherConfig? = null

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        logger.info("run")

        // When the daemon config has no section for this publisher, a default-constructed config
        // is used.
        val config = daemonGlobals.daemonConfig.badgeHubCallbackPublisherConfig ?: BadgeHubCallbackPublisherConfig()
        this.badgeHubCallbackPublisherConfig = config
        // These fields are assigned before startWebServer because the handlers read dbFacade,
        // daemonGlobals and the config with !! as soon as the server accepts requests.
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.daemonGlobals = daemonGlobals

        if (BadgeHubDefs.DEBUG_BADGEHUB_ACCOUNT_SECRET_HASHING) {
            logger.warn("BadgeHubDefs.DEBUG_BADGEHUB_ACCOUNT_SECRET_HASHING=true")
        }

        if (BadgeHubDefs.DEBUG_BADGEHUB_GLOBAL_SECRET) {
            logger.warn("BadgeHubDefs.DEBUG_BADGEHUB_GLOBAL_SECRET=true")
            logger.info("globalSecret=${config.apiClientSecret}")
        }

        // A startup failure is logged and then rethrown, so the caller of run sees that the
        // publisher did not start.
        try {
            startWebServer(config)
        } catch (e: Exception) {
            logger.error("run: error starting web server: ${e}", e)
            throw e
        }

        logger.info("run: complete")
    }

    private fun startWebServer(config: BadgeHubCallbackPublisherConfig) {
        logger.info("startWebServer")
        val webServerConfig = config.webServerConfig

        // Returns without creating a server, so javalin stays null and no route is served.
        if (!webServerConfig.enabled) {
            logger.info("startWebServer: web server disabled")
            return
        }

        javalin = Javalin.create { javalinConfig ->
            javalinConfig.startup.showJavalinBanner = false
            javalinConfig.jetty.port = webServerConfig.listenPort

            // Register routes in config
            javalinConfig.routes.apiBuilder {
                // Health check endpoint
                ApiBuilder.get("/badgehub/health-check") { ctx ->
                    handleHealthCheck(ctx)
                }

                // Callback endpoint for BadgeHub webhooks
                ApiBuilder.post("/badgehub/webhook") { ctx ->
                    handleWebhook(ctx)
                }
            }

            // Register OPTIONS handler separately
            javalinConfig.routes.addHttpHandler(HandlerType.OPTIONS, "/badgehub/webhook") { ctx ->
                handleWebhookOptions(ctx)
            }
        }

        // The same listenPort is set in the Jetty config above and passed to start here.
        javalin!!.start(webServerConfig.listenPort)
        logger.info("startWebServer: BadgeHub web server started on port ${webServerConfig.listenPort}")
    }

    // Returns 200 with the current epoch milliseconds. It returns 503 only if building that
    // response throws.
    private fun handleHealthCheck(ctx: Context) {
        try {
            ctx.status(200)
            ctx.json(mapOf<String, Any>(
                "status" to "healthy",
                "timestamp" to System.currentTimeMillis()
            ))
        } catch (e: Exception) {
            logger.error("handleHealthCheck: error", e)
            ctx.status(503)
            ctx.json(mapOf<String, Any?>(
                "status" to "error",
                "message" to e.message
            ))
        }
    }

    // Answers the webhook handshake that arrives as OPTIONS on the webhook path. It allows every
    // origin and rate, and it advertises POST and OPTIONS. It never checks the requested origin or
    // the secret headers.
    private fun handleWebhookOptions(ctx: Context) {
        try {
            val requestOrigin = ctx.header("WebHook-Request-Origin")
            logger.info("handleWebhookOptions: received OPTIONS request from origin: ${requestOrigin}")

            // Any origin and rate are allowed
            ctx.status(200)
            ctx.header("WebHook-Allowed-Origin", "*")
            ctx.header("WebHook-Allowed-Rate", "*")
            ctx.header("Allow", "POST, OPTIONS")

            logger.info("handleWebhookOptions: validation successful")
        } catch (e: Exception) {
            logger.error("handleWebhookOptions: error handling OPTIONS request", e)
            ctx.status(500)
        }
    }

    // Re-parses the raw body as a plain map instead of using BadgeHubUser, and reads
    // data.validationCode from it. Echoing that code back as validationResponse with status 200
    // completes the subscription validation.
    private fun handleSubscriptionValidation(ctx: Context, gson: Gson, requestBody: String) {
        try {
            // Parse raw JSON to extract validationCode
            val eventMap = gson.fromJson(requestBody, Map::class.java) as Map<String, Any>
            val data = eventMap["data"] as? Map<String, Any?>
            if (data == null) {
                logger.error("handleSubscriptionValidation: missing data field in validation event")
                ctx.status(400)
                ctx.json(mapOf(
                    "status" to "error",
                    "message" to "Missing data field in validation event"
                ))
                return
            }

            // A code that is not a string becomes null through the as? cast, so it gets the same
            // 400 as a missing code.
            val validationCode = data["validationCode"] as? String
            if (validationCode.isNullOrBlank()) {
                logger.error("handleSubscriptionValidation: missing or empty validationCode")
                ctx.status(400)
                ctx.json(mapOf(
                    "status" to "error",
                    "message" to "Missing or empty validationCode"
                ))
                return
            }

            logger.info("handleSubscriptionValidation: validation code received: ${validationCode}")

            // Respond with validationResponse so Azure Event Grid can validate the subscription
            ctx.status(200)
            ctx.json(mapOf<String, Any>(
                "validationResponse" to validationCode
            ))

            logger.info("handleSubscriptionValidation: validation response sent successfully")
        } catch (e: Exception) {
            logger.error("handleSubscriptionValidation: error handling validation event", e)
            ctx.status(500)
            ctx.json(mapOf<String, Any>(
                "status" to "error",
                "message" to "Internal server error: ${e.message}"
            ))
        }
    }

    // handleWebhook catches this exception and uses statusCode directly as the HTTP response
    // status.
    private class AccountLookupException(val statusCode: Int, message: String) : Exception(message)

    private data class AccountLookupResult(
        val account: Account,
        val controller: Controller
    )

    // Hashes the account secret into an externalId and finds the BADGEHUB IO_CONTROLLER that has
    // it. Only then does it compare the global secret header with the configured apiClientSecret,
    // and last it requires an associated Account. The checks run in this order, so an unknown
    // account secret returns 404 even when the global secret is wrong. The statuses are: 400 if
    // hashing fails, 404 if no controller matches, 500 if apiClientSecret is blank, 401 if the
    // secrets differ, and 422 if the controller has no account.
    private fun lookupAccountFromHeader(
        accountSecret: String,
        globalSecret: String?,
        session: Session
    ): AccountLookupResult {
        val hashedExternalId = try {
            BadgeHubDefs.hashAccountSecretToExternalId(accountSecret)
        } catch (e: Exception) {
            logger.error("lookupAccountFromHeader: Failed to hash accountSecret: ${e.message}")
            throw AccountLookupException(400, "Invalid account secret format")
        }

        if (BadgeHubDefs.DEBUG_BADGEHUB_ACCOUNT_SECRET_HASHING) {
            logger.info("lookupAccountFromHeader: hashed ${accountSecret} to ${hashedExternalId}")
        }

        val integrationController = DbFacade.findDevByExternalId(
            session,
            hashedExternalId,
            DevPlatform.BADGEHUB,
            DevType.IO_CONTROLLER
        )

        if (integrationController != null) {
            // Validate globalSecret header against configured api_client_secret
            val expectedGlobalSecret = badgeHubCallbackPublisherConfig?.apiClientSecret

            if (expectedGlobalSecret.isNullOrBlank()) {
                logger.warn(Logging.logPrefix(integrationController)
                        + "lookupAccountFromHeader: BadgeHub apiClientSecret is not configured")
                throw AccountLookupException(500, "Server configuration error: apiClientSecret not configured")
            }

            // This is exact string equality. The caller has already rejected a null or blank
            // header, so an empty configured value cannot match, and that case is caught above.
            if (globalSecret != expectedGlobalSecret) {
                if (BadgeHubDefs.DEBUG_BADGEHUB_GLOBAL_SECRET) {
                    logger.warn(Logging.logPrefix(integrationController)
                            + "lookupAccountFromHeader: Invalid globalSecret=${globalSecret} expected=${expectedGlobalSecret}")
                } else {
                    logger.warn(Logging.logPrefix(integrationController)
                            + "lookupAccountFromHeader: Invalid globalSecret")
                }
                throw AccountLookupException(401, "Unauthorized: invalid value for header: X-BadgeHub-Secret")
            }

            val account = integrationController.account
            if (account != null) {
                logger.info(Logging.logPrefix(integrationController)
                        + "lookupAccountFromHeader: found ${Logging.toRefString(integrationController)}, "
                        + "${Logging.toRefString(account)}, secret validated")
                val controller = ObjectModel.proxySafeCast(integrationController, Controller::class.java)
                return AccountLookupResult(account, controller)
            } else {
                logger.warn(Logging.logPrefix(integrationController)
                        + "lookupAccountFromHeader: ${Logging.toRefString(integrationController)} "
                        + "has no associated Account")
                throw AccountLookupException(422, "Controller configuration error: no associated account")
            }
        } else {
            logger.warn("lookupAccountFromHeader: No Controller found with externalId "
                    + "(hashed X-BadgeHub-Account-Secret): $hashedExternalId")
            throw AccountLookupException(404, "Account not found for header: X-BadgeHub-Account-Secret")
        }
    }

    // Validation and deletion events are answered before any header is read, so they need neither
    // secret header. Every other event must have both headers, usable data, a resolved account and
    // a registered BadgeHubDriver before it is queued.
    private fun handleWebhook(ctx: Context) {
        try {
            val requestBody = ctx.body()
            logger.info("handleWebhook: received webhook request, body: ${requestBody}")

            // Parse JSON to BadgeHubUser
            val gson = BadgeHubJson.buildGson()
            // An empty body makes Gson return null, so the property access below throws and the
            // outer catch answers 500.
            val user = gson.fromJson(requestBody, BadgeHubUser::class.java)
            logger.info("handleWebhook: parsed BadgeHubUser: eventId=${user.id}, "
                    + "type=${user.type}, source=${user.source}, datacontenttype=${user.datacontenttype}")

            // Check for subscription validation event
            if (user.type == "Microsoft.EventGrid.SubscriptionValidationEvent") {
                logger.info("handleWebhook: received subscription validation event")
                handleSubscriptionValidation(ctx, gson, requestBody)
                return
            }

            // Check for subscription deleted event
            if (user.type == "Microsoft.EventGrid.SubscriptionDeletedEvent"
                    || user.type == "SubscriptionDeletedEvent") {
                logger.info("handleWebhook: received subscription deleted event, "
                        + "eventId=${user.id}, source=${user.source}")
                ctx.status(200)
                ctx.json(mapOf<String, Any>(
                    "status" to "ok",
                    "message" to "Subscription deleted event acknowledged"
                ))
                return
            }

            // Extract required account secret header
            val accountSecret = ctx.header("X-BadgeHub-Account-Secret")
            // When this header is missing, every header is logged for diagnosis, but any header
            // whose name contains "secret" in any case is shown as <redacted>. For example,
            // X-BadgeHub-Secret appears as X-BadgeHub-Secret=<redacted>.
            if (accountSecret.isNullOrBlank()) {
                // Values of secret headers are not logged
                val allHeaders = ctx.headerMap().entries
                    .joinToString(", ") {
                        if (it.key.contains("secret", ignoreCase = true)) "${it.key}=<redacted>"
                        else "${it.key}=${it.value}"
                    }
                logger.warn("handleWebhook: Missing required account header "
                        + "X-BadgeHub-Account-Secret. All headers: $allHeaders")
                ctx.status(400)
                ctx.json(mapOf<String, Any>(
                    "status" to "error",
                    "message" to "Missing required account header"
                ))
                return
            }
            logger.debug("handleWebhook: account secret received (length: ${accountSecret.length})")

            // Extract global secret header
            val globalSecret = ctx.header("X-BadgeHub-Secret")
            // A missing account secret gets 400 as a malformed request, while a missing global
            // secret gets 401 as an authentication failure.
            if (globalSecret.isNullOrBlank()) {
                logger.warn("handleWebhook: Missing required secret header")
                ctx.status(401)
                ctx.json(mapOf<String, Any>(
                    "status" to "error",
                    "message" to "Unauthorized: missing secret"
                ))
                return
            }

            // Handle Avro decoding if needed
            val data: BadgeHubEventData
            // The Avro path is taken only when data_base64 is present and the content type is
            // exactly "application/avro". An Avro content type without data_base64 falls through
            // to the JSON data field, and a decode error answers 400.
            if (user.dataBase64 != null && user.datacontenttype == "application/avro") {
                logger.debug("handleWebhook: decoding Avro data from data_base64 field "
                        + "(dataschema=${user.dataschema})")
                try {
                    data = BadgeHubAvroDecoder.decodeEventData(user.dataBase64, user.dataschema)
                } catch (e: Exception) {
                    logger.warn("handleWebhook: error decoding Avro data: ${e.message}", e)
                    ctx.status(400)
                    ctx.json(mapOf<String, Any>(
                        "status" to "error",
                        "message" to "Failed to decode Avro data: ${e.message}"
                    ))
                    return
                }
            } else if (user.data != null) {
                logger.info("handleWebhook: using JSON data field")
                data = user.data
            } else {
                logger.warn("handleWebhook: neither data nor data_base64 field is present")
                ctx.status(400)
                ctx.json(mapOf<String, Any>(
                    "status" to "error",
                    "message" to "Missing data or data_base64 field"
                ))
                return
            }

            // Update user with decoded data
            val processedUser = user.copy(data = data)
            logger.info("handleWebhook: successfully parsed event data, "
                    + "uid=${data.uid}, events=${data.events}")

            // Lookup account from header
            var evtAccountRef: EvtAccountRef? = null
            var evtDevRef: EvtDevRef? = null
            var defaultLanguage: String? = null
            // The session is closed in the finally block even when the lookup throws. Exceptions
            // other than AccountLookupException, such as database errors, reach the outer catch
            // and answer 500.
            try {
                val session = dbFacade!!.openSession()
                try {
                    val lookup = lookupAccountFromHeader(accountSecret, globalSecret, session)
                    evtAccountRef = EvtAccountRef(lookup.account)
                    evtDevRef = EvtDevRef(lookup.controller)

                    // Read the language while the session is still open
                    // A controller with no language falls back to "en".
                    defaultLanguage = DbFacade.getLanguage(lookup.controller) ?: DEFAULT_DEFAULT_LANGUAGE
                } finally {
                    DbFacade.closeSession(logger, session)
                }
            } catch (e: AccountLookupException) {
                logger.warn("handleWebhook: returning ${e.statusCode}: ${e.message}")
                ctx.status(e.statusCode)
                ctx.json(mapOf<String, Any?>(
                    "status" to "error",
                    "message" to e.message
                ))
                return
            }

            // Create task with processed user (decoded data set) and account references
            val prefix = Logging.logPrefix(evtAccountRef)
            // The task receives the hashed form with a "hashed:" prefix, not the raw header value.
            // The hash is computed again here because the lookup result does not return it.
            val accountSecretForTask = "hashed:" + BadgeHubDefs.hashAccountSecretToExternalId(accountSecret)
            val task = QueueableBadgeHubTask(
                evtAccountRef, evtDevRef, processedUser, accountSecretForTask, defaultLanguage, prefix
            )

            // Get the BadgeHubDriver from driver containers
            val driverContainer = daemonGlobals!!.driverContainers.find(BadgeHubDriver::class.java)
            // A missing driver answers 500 with no body. The lookup has already succeeded by this
            // point, but nothing is queued.
            if (driverContainer == null) {
                logger.warn("handleWebhook: BadgeHubDriver not found in driverContainers")
                ctx.status(500)
                return
            }

            // Submit task to the driver's queue
            val badgeHubDriver = driverContainer.driver as BadgeHubDriver
            badgeHubDriver.submitQueueableBadgeHubTask(task)

            // The task is processed later by the driver, so 200 only means the event was accepted
            // into the queue.
            ctx.status(200)
        } catch (e: Exception) {
            // Any unexpected failure answers 500 with no body, unlike the earlier error paths,
            // which return a JSON message.
            logger.error("handleWebhook: error processing webhook", e)
            ctx.status(500)
        }
    }

    // Sets the stopping flag and then stops the server if one was started. A failure while
    // stopping is logged and not rethrown, so stop always reaches its completion log.
    override fun stop() {
        logger.info("stop")
        stopping = true

        try {
            javalin?.stop()
            logger.info("stop: web server stopped")
        } catch (e: Exception) {
            logger.warn("stop: error stopping web server: ${e}", e)
        }

        logger.info("stop: complete")
    }

    override fun join(millis: Int) {
        // No worker threads
    }

    // Database changes are ignored. The controller and its account are looked up fresh for each
    // webhook request.
    override fun onDbChanges(changes: List<DbChange>) {
    }

    // Returns null because all request work runs on the web server's own threads.
    override fun getThreads(): List<Thread>? = null
}
