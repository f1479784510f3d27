package z9.drivers.badgehub

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.apache.avro.Schema
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Top-level and private, so this logger is separate from the one declared in Domain2BadgeHub.kt.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(BadgeHubSchemaResolver::class.java, "z9.drivers.badgehub", "BadgeHubSchemaResolver")

/**
 * Fetches, parses, and caches Avro writer schemas referenced by BadgeHub
 * messages via their `dataschema` URL.
 *
 * Schemas are fetched on the first lookup of a URL and kept in the cache,
 * so later lookups of the same URL make no network round-trip. Two threads
 * racing on a cache miss may both fetch; the second `put` simply overwrites
 * the first.
 *
 * Only URLs matching [allowedHostPattern] are fetched.
 */
class BadgeHubSchemaResolver(
    private val fetcher: (URL) -> ByteArray = ::defaultFetcher,
    private val allowedHostPattern: Regex = DEFAULT_ALLOWED_URL
) {
    private val cache = ConcurrentHashMap<String, Schema>()

    init {
        // Pre-populate the cache from BUNDLED_SCHEMAS.
        for ((url, resourcePath) in BUNDLED_SCHEMAS) {
            val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(resourcePath)
            if (stream == null) {
                logger.warn("Bundled BadgeHub schema resource not found: $resourcePath (url=$url)")
                continue
            }
            try {
                // A parse failure skips only this entry; lookups of its URL then take the
                // allowlist and network path.
                cache[url] = Schema.Parser().parse(stream)
            } catch (e: Exception) {
                logger.warn("Failed to parse bundled BadgeHub schema $resourcePath: ${e.message}")
            }
        }
    }

    fun resolveWriterSchema(urlStr: String?): Schema? {
        // Null or blank input returns null without logging or fetching.
        if (urlStr.isNullOrBlank()) return null
        // Cached entries are returned before the allowlist check, so bundled or seeded URLs
        // resolve even if the pattern rejects them.
        cache[urlStr]?.let { return it }
        if (!allowedHostPattern.matches(urlStr)) {
            logger.warn("Refusing to fetch BadgeHub dataschema from non-allowlisted URL: $urlStr")
            return null
        }
        val url = try {
            URI(urlStr).toURL()
        } catch (e: Exception) {
            logger.warn("Malformed BadgeHub dataschema URL $urlStr: ${e.message}")
            return null
        }
        val body = try {
            logger.info("Fetching BadgeHub Avro schema from $urlStr (cache miss)")
            fetcher(url)
        } catch (e: Exception) {
            logger.warn("Failed to fetch BadgeHub schema from $urlStr: ${e.message}")
            return null
        }
        val schema = try {
            Schema.Parser().parse(body.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            logger.warn("Failed to parse BadgeHub schema fetched from $urlStr: ${e.message}")
            return null
        }
        cache[urlStr] = schema
        logger.info("Cached BadgeHub Avro schema from $urlStr (${body.size} bytes)")
        return schema
    }

    /** Test-only hook — drop cached schemas so tests don't leak state. */
    internal fun clearCacheForTest() = cache.clear()

    /** Test-only hook — seed the cache with a known schema. */
    internal fun seedForTest(urlStr: String, schema: Schema) {
        cache[urlStr] = schema
    }

    companion object {
        // Azure Blob Storage: https://<account>.blob.core.windows.net/schemas/<version>/<name>.avsc
        val DEFAULT_ALLOWED_URL = Regex("^https://[a-z0-9-]+\\.blob\\.core\\.windows\\.net/schemas/.*\\.avsc$")

        private const val FETCH_CONNECT_TIMEOUT_MS = 5_000
        private const val FETCH_READ_TIMEOUT_MS = 10_000
        private const val FETCH_MAX_BYTES = 1 * 1024 * 1024 // 1 MiB

        // Schemas shipped as classpath resources, keyed by their dataschema URL.
        private val BUNDLED_SCHEMAS = mapOf(
            "https://bp1cusprodpublic.blob.core.windows.net/schemas/1.1/badgehubevent.avsc"
                to "badgehub-event-schema-v3.avsc",
        )

        /**
         * Must stay below BUNDLED_SCHEMAS and DEFAULT_ALLOWED_URL, which the constructor and init
         * block read during companion initialization.
         */
        val INSTANCE: BadgeHubSchemaResolver = BadgeHubSchemaResolver()

        private fun defaultFetcher(url: URL): ByteArray {
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = FETCH_CONNECT_TIMEOUT_MS
                conn.readTimeout = FETCH_READ_TIMEOUT_MS
                conn.requestMethod = "GET"
                // A 3xx is not HTTP_OK and so ends in an error, rather than being followed to a
                // host the pattern never checked.
                conn.instanceFollowRedirects = false
                val status = conn.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    // Throws IllegalStateException, which resolveWriterSchema catches and turns
                    // into null.
                    error("HTTP $status fetching schema from $url")
                }
                conn.inputStream.use { stream ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(8 * 1024)
                    var total = 0
                    while (true) {
                        val n = stream.read(chunk)
                        if (n < 0) break
                        total += n
                        // Checked before writing, so the buffer never exceeds 1,048,576 bytes; a
                        // body of exactly that size is accepted.
                        if (total > FETCH_MAX_BYTES) error("Schema response exceeded $FETCH_MAX_BYTES bytes")
                        buffer.write(chunk, 0, n)
                    }
                    return buffer.toByteArray()
                }
            } finally {
                // Runs on success, on error status and on an oversized body.
                conn.disconnect()
            }
        }
    }
}
