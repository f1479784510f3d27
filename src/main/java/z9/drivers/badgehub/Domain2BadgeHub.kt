package z9.drivers.badgehub

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2BadgeHub::class.java, "z9.drivers.badgehub", "Domain2BadgeHub")

/**
 * Top-level const, so its value is inlined wherever it is referenced.
 */
const val MISSING_NAME_PLACEHOLDER = "-"
