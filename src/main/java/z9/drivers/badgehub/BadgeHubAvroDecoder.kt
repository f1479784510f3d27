package z9.drivers.badgehub

import java.time.Instant
import java.util.Base64
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.logging.log4j.Logger
import z9.drivers.badgehub.om.BadgeHubAddress
import z9.drivers.badgehub.om.BadgeHubCredential
import z9.drivers.badgehub.om.BadgeHubEmail
import z9.drivers.badgehub.om.BadgeHubEntity
import z9.drivers.badgehub.om.BadgeHubEventData
import z9.drivers.badgehub.om.BadgeHubPhone
import z9.drivers.badgehub.om.BadgeHubSecurityGroup
import z9.util.UnobfuscatedLoggerFactory

/**
 * Top-level private, so it is visible only within this file.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    BadgeHubAvroDecoder::class.java,
    "z9.drivers.badgehub",
    "BadgeHubAvroDecoder"
)

/**
 * Decodes Base64-encoded Avro binary data from BadgeHub CloudEvents.
 *
 * Supports schema versioning:
 * - V3: Writer schema tried first among the bundled schemas
 * - V2: Older writer schema
 * - V1: Original schema (fallback for older events)
 *
 * The decoder uses "reader's schema is V1, writer's schema is V3" approach,
 * which enables Avro schema evolution to handle schema changes automatically.
 */
object BadgeHubAvroDecoder {

    /**
     * Avro schema V1 for BadgeHub event data (fallback).
     * This is the original schema and also serves as the reader's schema.
     * Loaded lazily from resources.
     */
    private val avroSchemaV1: Schema by lazy {
        // Lazy, so a missing resource surfaces on the first decode, not when the object loads. The
        // schema is parsed once and then shared.
        val schemaStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("badgehub-event-schema.avsc")
            ?: throw IllegalStateException("BadgeHub Avro schema v1 not found in resources")
        Schema.Parser().parse(schemaStream)
    }

    /**
     * Avro schema V2 - Fallback writer schema for older events.
     */
    private val avroSchemaV2: Schema by lazy {
        val schemaStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("badgehub-event-schema-v2.avsc")
            ?: throw IllegalStateException("BadgeHub Avro schema v2 not found in resources")
        Schema.Parser().parse(schemaStream)
    }

    /**
     * Avro schema V3 - Current writer schema, tried before V2 and V1.
     */
    private val avroSchemaV3: Schema by lazy {
        val schemaStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("badgehub-event-schema-v3.avsc")
            ?: throw IllegalStateException("BadgeHub Avro schema v3 not found in resources")
        Schema.Parser().parse(schemaStream)
    }

    /**
     * Decode Base64-encoded Avro binary data into BadgeHubEventData.
     *
     * Uses "reader's schema is V1, writer's schema is V3" approach.
     * This leverages Avro's schema evolution to automatically handle schema changes.
     *
     * First asks the resolver for the writer schema matching the dataschema URI
     * from the CloudEvent. Falls back to trying the bundled schemas in order:
     * Resolved Schema → V3 → V2 → V1.
     *
     * @param dataBase64 Base64-encoded Avro binary data
     * @param dataschemaUrl Optional schema URL from CloudEvent dataschema field
     * @param resolver Optional schema resolver (defaults to the shared resolver instance)
     * @return Decoded BadgeHubEventData
     * @throws IllegalArgumentException if Base64 decoding or Avro parsing fails on all schema versions
     */
    fun decodeEventData(
        dataBase64: String,
        dataschemaUrl: String? = null,
        resolver: BadgeHubSchemaResolver = BadgeHubSchemaResolver.INSTANCE
    ): BadgeHubEventData {
        // Malformed Base64 throws IllegalArgumentException here, before any schema is tried, and
        // is not wrapped as "Failed to decode Avro data".
        val avroBytes = Base64.getDecoder().decode(dataBase64)

        // Try the writer schema resolved from the dataschema URL
        val resolvedSchema = resolver.resolveWriterSchema(dataschemaUrl)
        // With no resolved schema, decoding starts directly with V3.
        if (resolvedSchema != null) {
            try {
                // Writer is the resolved schema and reader is V1, so fields that exist only in the
                // newer schema are dropped. The converters only ever see V1 fields.
                val datumReader = GenericDatumReader<GenericRecord>(resolvedSchema, avroSchemaV1)
                // Binary Avro carries no schema tag. Each attempt builds a new decoder from byte
                // 0, and the first writer schema that doesn't throw wins, even if it misreads the
                // bytes.
                val decoder = DecoderFactory.get().binaryDecoder(avroBytes, null)
                val genericRecord = datumReader.read(null, decoder)
                // Exceptions from conversion, such as a missing uid, are also caught, so they move
                // the decode on to the next schema rather than failing at once.
                return convertToEventData(genericRecord)
            } catch (e: Exception) {
                logger.debug("Avro decode with resolved writer schema ($dataschemaUrl) failed, falling back: ${e.message}")
                // Resolved schema didn't work, continue to fallback
            }
        }

        // Fallback: Try current V3 schema
        try {
            // Tried newest first. A failure to load the schema resource is thrown inside this try,
            // so it also just falls through to V2.
            val datumReader = GenericDatumReader<GenericRecord>(avroSchemaV3, avroSchemaV1)
            val decoder = DecoderFactory.get().binaryDecoder(avroBytes, null)
            val genericRecord = datumReader.read(null, decoder)
            return convertToEventData(genericRecord)
        } catch (e: Exception) {
            logger.debug("Avro decode with v3 writer schema failed, trying v2: ${e.message}")
        }

        // Fallback: Try V2 writer schema
        try {
            val datumReader = GenericDatumReader<GenericRecord>(avroSchemaV2, avroSchemaV1)
            val decoder = DecoderFactory.get().binaryDecoder(avroBytes, null)
            val genericRecord = datumReader.read(null, decoder)
            return convertToEventData(genericRecord)
        } catch (e: Exception) {
            logger.debug("Avro decode with v2 writer schema failed, trying v1: ${e.message}")
        }

        // Final fallback: Try V1 schema directly
        return try {
            // Writer and reader are both V1 here, so no resolution takes place. This is the only
            // attempt whose failure is logged at error and rethrown.
            val datumReader = GenericDatumReader<GenericRecord>(avroSchemaV1)
            val decoder = DecoderFactory.get().binaryDecoder(avroBytes, null)
            val genericRecord = datumReader.read(null, decoder)
            convertToEventData(genericRecord)
        } catch (e: Exception) {
            logger.error("Error decoding Avro data: ${e.message}", e)
            throw IllegalArgumentException("Failed to decode Avro data", e)
        }
    }

    /**
     * Convert GenericRecord to BadgeHubEventData.
     */
    private fun convertToEventData(record: GenericRecord): BadgeHubEventData {
        return BadgeHubEventData(
            uid = record.get("uid")?.toString()
                ?: throw IllegalArgumentException("Missing uid field"),
            events = (record.get("events") as? GenericData.Array<*>)
                ?.map { it.toString() } ?: emptyList(),
            entity = convertToEntity(
                record.get("entity") as? GenericRecord
                    ?: throw IllegalArgumentException("Missing entity field")
            ),
            credentials = (record.get("credentials") as? GenericData.Array<*>)
                ?.map { convertToCredential(it as GenericRecord) },
            securitygroups = (record.get("securitygroups") as? GenericData.Array<*>)
                ?.map { convertToSecurityGroup(it as GenericRecord) }
        )
    }

    /**
     * Convert GenericRecord to BadgeHubEntity.
     */
    private fun convertToEntity(record: GenericRecord): BadgeHubEntity {
        return BadgeHubEntity(
            uid = record.get("uid")?.toString() ?: "",
            entityclassuid = record.get("entityclassuid")?.toString() ?: "",
            entityclassname = record.get("entityclassname")?.toString() ?: "",
            category = record.get("category")?.toString() ?: "",
            prefix = record.get("prefix")?.toString(),
            name = record.get("name")?.toString(),
            firstname = record.get("firstname")?.toString(),
            middlename = record.get("middlename")?.toString(),
            lastname = record.get("lastname")?.toString(),
            idnumber = record.get("idnumber")?.toString() ?: "",
            department = record.get("department")?.toString(),
            birthdate = convertTimestampToISO(record.get("birthdate") as? Long),
            suffix = record.get("suffix")?.toString(),
            activestatus = record.get("activestatus") as? Boolean ?: false,
            photourl = record.get("photourl")?.toString(),
            photohash = record.get("photohash")?.toString(),
            detailschild = convertMap(record.get("detailschild")),
            addresslist = convertAddressList(record.get("addresslist")),
            phonelist = convertPhoneList(record.get("phonelist")),
            emaillist = convertEmailList(record.get("emaillist"))
        )
    }

    /**
     * Convert GenericRecord to BadgeHubCredential.
     */
    private fun convertToCredential(record: GenericRecord): BadgeHubCredential {
        return BadgeHubCredential(
            uid = record.get("uid")?.toString(),
            credentialuid = record.get("credentialuid")?.toString(),
            credentialname = record.get("credentialname")?.toString(),
            credentialtypename = record.get("credentialtypename")?.toString(),
            credentialtypeuid = record.get("credentialtypeuid")?.toString(),
            value = record.get("value")?.toString(),
            facilitycode = record.get("facilitycode")?.toString(),
            unzonedactivationdate = convertTimestampToISO(record.get("unzonedactivationdate") as? Long),
            unzonedexpirationdate = convertTimestampToISO(record.get("unzonedexpirationdate") as? Long)
        )
    }

    /**
     * Convert GenericRecord to BadgeHubSecurityGroup.
     */
    private fun convertToSecurityGroup(record: GenericRecord): BadgeHubSecurityGroup {
        return BadgeHubSecurityGroup(
            uid = record.get("uid")?.toString(),
            name = record.get("name")?.toString()
        )
    }

    /**
     * Convert Avro timestamp (microseconds since epoch) to ISO-8601 string.
     *
     * Avro timestamp-micros logical type stores time as microseconds since Unix epoch.
     */
    private fun convertTimestampToISO(timestampMicros: Long?): String? {
        if (timestampMicros == null) return null

        return try {
            // Convert microseconds to milliseconds for Instant
            val milliseconds = timestampMicros / 1000
            // Values outside Instant's range throw DateTimeException, which is logged and turned
            // into null.
            val instant = Instant.ofEpochMilli(milliseconds)
            // Gives UTC with a trailing Z. Fraction digits appear only when non-zero.
            instant.toString() // Returns ISO-8601 format
        } catch (e: Exception) {
            logger.warn("Error converting timestamp $timestampMicros: ${e.message}")
            null
        }
    }

    /**
     * Convert Avro map to Java Map.
     */
    private fun convertMap(value: Any?): Map<String, String>? {
        if (value == null) return null

        return try {
            (value as? Map<*, *>)?.entries?.mapNotNull { (k, v) ->
                if (k != null && v != null) {
                    k.toString() to v.toString()
                } else {
                    null
                }
            }?.toMap()
        } catch (e: Exception) {
            logger.warn("Error converting map: ${e.message}")
            null
        }
    }

    /**
     * Convert Avro array to BadgeHubAddress list.
     */
    private fun convertAddressList(value: Any?): List<BadgeHubAddress>? {
        if (value == null) return null

        return try {
            (value as? GenericData.Array<*>)?.map {
                convertToAddress(it as GenericRecord)
            }
        } catch (e: Exception) {
            logger.warn("Error converting address list: ${e.message}")
            null
        }
    }

    /**
     * Convert GenericRecord to BadgeHubAddress.
     */
    private fun convertToAddress(record: GenericRecord): BadgeHubAddress {
        return BadgeHubAddress(
            typeuid = record.get("typeuid")?.toString() ?: "",
            typename = record.get("typename")?.toString(),
            line1 = record.get("line1")?.toString(),
            line2 = record.get("line2")?.toString(),
            line3 = record.get("line3")?.toString(),
            city = record.get("city")?.toString(),
            state = record.get("state")?.toString(),
            zipcode = record.get("zipcode")?.toString(),
            country = record.get("country")?.toString()
        )
    }

    /**
     * Convert Avro array to BadgeHubPhone list.
     */
    private fun convertPhoneList(value: Any?): List<BadgeHubPhone>? {
        if (value == null) return null

        return try {
            (value as? GenericData.Array<*>)?.map {
                convertToPhone(it as GenericRecord)
            }
        } catch (e: Exception) {
            logger.warn("Error converting phone list: ${e.message}")
            null
        }
    }

    /**
     * Convert GenericRecord to BadgeHubPhone.
     */
    private fun convertToPhone(record: GenericRecord): BadgeHubPhone {
        return BadgeHubPhone(
            typeuid = record.get("typeuid")?.toString() ?: "",
            typename = record.get("typename")?.toString(),
            phone = record.get("phone")?.toString(),
            extension = record.get("extension")?.toString(),
            countrycode = record.get("countrycode")?.toString()
        )
    }

    /**
     * Convert Avro array to BadgeHubEmail list.
     */
    private fun convertEmailList(value: Any?): List<BadgeHubEmail>? {
        if (value == null) return null

        return try {
            (value as? GenericData.Array<*>)?.map {
                convertToEmail(it as GenericRecord)
            }
        } catch (e: Exception) {
            logger.warn("Error converting email list: ${e.message}")
            null
        }
    }

    /**
     * Convert GenericRecord to BadgeHubEmail.
     */
    private fun convertToEmail(record: GenericRecord): BadgeHubEmail {
        return BadgeHubEmail(
            typeuid = record.get("typeuid")?.toString() ?: "",
            typename = record.get("typename")?.toString(),
            email = record.get("email")?.toString()
        )
    }
}
