package z9.drivers.badgehub

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-private, so it does not clash with the decoder file's logger.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    BadgeHubCallbackPublisher::class.java,
    "z9.drivers.badgehub",
    "BadgeHubCallbackPublisher"
)
