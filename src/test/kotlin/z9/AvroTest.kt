/*
 * Checks that a person event whose body arrives as base64 Avro lands in the database just as its
 * JSON form does, and that BadgeHubSchemaResolver picks and caches writer schemas. Plain Kotlin
 * maps are turned into Avro datums by walking the schema, encoded in binary and base64, and then
 * wrapped in a JSON envelope that declares application/avro. The tests share one daemon and one
 * controller for the whole class.
 */
package z9

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Base64
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.drivers.badgehub.BadgeHubAvroDecoder
import z9.drivers.badgehub.BadgeHubSchemaResolver
import z9.om.credholder.CredHolder

/**
 * The writer-schema URL that the resolver answers from the bundled v3 schema without fetching
 * anything; avroEvent names it unless told otherwise.
 */
private const val BUNDLED_URL = "https://bp1cusprodpublic.blob.core.windows.net/schemas/1.1/badgehubevent.avsc"

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AvroTest {
    private val daemon = TestDaemon()

    init {
        // Registers the secret that every post in this class sends, with a new account behind it.
        daemon.addController("avro-secret")
    }

    @AfterAll
    fun stop() = daemon.close()

    private fun schema(name: String): Schema = Schema.Parser().parse(javaClass.getResourceAsStream("/$name"))

    /** The plain values of the event as an Avro datum of the given schema. */
    private fun datum(schema: Schema, value: Any?): Any? = when (schema.type) {
        // A null value stays null and so encodes as the null branch; any other value is encoded
        // against the first branch that is not null.
        Schema.Type.UNION -> value?.let { datum(schema.types.first { it.type != Schema.Type.NULL }, it) }
        Schema.Type.RECORD -> GenericData.Record(schema).apply {
            // Each field is read from the map by its name, so an absent key gives null, which the
            // writer accepts only where the field's schema allows null.
            schema.fields.forEach { put(it.name(), datum(it.schema(), (value as Map<*, *>)[it.name()])) }
        }
        // Arrays are converted element by element against the element schema; maps, strings and
        // numbers pass through unchanged.
        Schema.Type.ARRAY -> GenericData.Array(schema, (value as List<*>).map { datum(schema.elementType, it) })
        else -> value
    }

    private fun base64(schemaName: String, data: Map<String, Any?>): String {
        val schema = schema(schemaName)
        val out = ByteArrayOutputStream()
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        GenericDatumWriter<Any>(schema).write(datum(schema, data), encoder)
        // The binary encoder buffers, so without this flush the byte stream could still be short
        // or empty when it is read.
        encoder.flush()
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun data(uid: String, dates: Boolean): Map<String, Any?> {
        // The Avro form takes timestamps as microseconds and the JSON form takes ISO text; for
        // example, 642902400000000 µs is 642902400 s, or 7441 days after the epoch, which is
        // 1990-05-17T00:00:00Z.
        fun date(iso: String, micros: Long) = if (dates) micros else iso
        val entity = person(uid, "entityclassuid" to "ec", "entityclassname" to "Person", "category" to "Staff",
            "birthdate" to date("1990-05-17T00:00:00Z", 642902400000000L), "detailschild" to mapOf("badge" to "blue"),
            "emaillist" to listOf(mapOf("typeuid" to "e", "typename" to "Work", "email" to "ada@example.com")),
            "phonelist" to listOf(mapOf("typeuid" to "p", "typename" to "Mobile", "phone" to "555")),
            "addresslist" to listOf(mapOf("typeuid" to "a", "typename" to "Home", "line1" to "1 Main St", "city" to "Leeds")))
        // Only the data part of the shared event builder is kept, so its uid, events, entity,
        // credentials and security groups all come along, and accountuid is added on top.
        return event(entity, credentials = listOf(mapOf("uid" to "card-$uid", "value" to "77",
            "unzonedexpirationdate" to date("2031-01-01T00:00:00Z", 1924992000000000L))),
            securitygroups = listOf(mapOf("uid" to "sg-avro", "name" to "Avro door"))).getValue("data") as Map<String, Any?> +
            ("accountuid" to "acct-1")
    }

    /**
     * The schema URL defaults to the bundled one; the 400 test passes null so that the event names
     * no schema at all.
     */
    private fun avroEvent(dataBase64: String, dataschema: String? = BUNDLED_URL) = Gson().toJson(mapOf(
        "id" to "avro", "type" to "EntityUpdated", "source" to "badgehub", "specversion" to "1.0",
        "datacontenttype" to "application/avro", "dataschema" to dataschema, "data_base64" to dataBase64))

    private fun summary(uuid: String) = daemon.tx { session ->
        val ch = session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uuid", CredHolder::class.java).setParameter("uuid", uuid).singleResult
        // Everything is gathered into plain lists so that two people compare with a single equals;
        // the credential rows are turned into lists because arrays compare by identity, not by
        // content.
        listOf(ch.first, ch.last, ch.idNum, ch.birthDate.toString(), ch.emails!!.map { it.email }, ch.phones!!.map { it.num },
            ch.streetAddrs!!.map { it.streetAddr!!.city }, ch.privBindings.map { it.priv!!.unid },
            session.createQuery("SELECT c.cardPin.credNum, c.expires FROM Cred c WHERE c.credHolder = :ch", Array<Any>::class.java)
                .setParameter("ch", ch).list().map { it.toList() })
    }

    @Test
    fun v3EventLandsLikeItsJsonTwin() {
        // This post does not wait for the driver. The send that follows waits for its own
        // sentinel, and because the driver works in order, the Avro event has been written by then
        // as well.
        assertEquals(200, daemon.post(avroEvent(base64("badgehub-event-schema-v3.avsc", data("twin", true))), "avro-secret").statusCode())
        daemon.send(mapOf("id" to "json", "type" to "EntityUpdated", "source" to "badgehub", "specversion" to "1.0",
            "data" to data("twin-json", false)), "avro-secret")
        val json = summary("twin-json")
        assertEquals(json, summary("twin"))
        // Index 3 is the birth date as text, which shows that the instant was stored as a plain
        // date.
        assertEquals("1990-05-17", json[3])
    }

    @Test
    fun olderWriterSchemasDecodeThroughTheFallback() {
        // decodeEventData gets only the base64 text, so bytes written with an older schema must
        // still decode to the same result as the v3 bytes.
        val current = BadgeHubAvroDecoder.decodeEventData(base64("badgehub-event-schema-v3.avsc", data("old", true)))
        assertEquals(current, BadgeHubAvroDecoder.decodeEventData(base64("badgehub-event-schema-v2.avsc", data("old", true))))
        assertEquals(current, BadgeHubAvroDecoder.decodeEventData(base64("badgehub-event-schema.avsc", data("old", true))))
        // Timestamps that were written as microseconds come back as ISO text, and detailschild
        // comes back as a map.
        assertEquals(listOf("old", "1990-05-17T00:00:00Z", mapOf("badge" to "blue"), "2031-01-01T00:00:00Z"),
            listOf(current.entity.uid, current.entity.birthdate, current.entity.detailschild, current.credentials!!.single().unzonedexpirationdate))
    }

    @Test
    fun bytesThatFitNoSchemaAnswer400() {
        // Twelve bytes, each set to -1, which no bundled schema is expected to read.
        val garbage = Base64.getEncoder().encodeToString(ByteArray(12) { -1 })
        val response = daemon.post(avroEvent(garbage, null), "avro-secret")
        assertEquals(400, response.statusCode())
        assertTrue(response.body().contains("Failed to decode Avro data"))
    }

    @Test
    fun resolverServesBundledFetchesAllowedOnceAndRefusesOthers() {
        val fetched = mutableListOf<URL>()
        // The fetcher records every URL it is asked for and answers any of them with the v2
        // schema's bytes.
        val resolver = BadgeHubSchemaResolver(fetcher = { url -> fetched.add(url); javaClass.getResource("/badgehub-event-schema-v2.avsc")!!.readBytes() })
        assertEquals(schema("badgehub-event-schema-v3.avsc"), resolver.resolveWriterSchema(BUNDLED_URL))
        // The bundled URL was served with no fetch at all.
        assertTrue(fetched.isEmpty())

        // A URL on a different subdomain of the bundled URL's host, with a different version in
        // its path.
        val allowed = "https://tenant-1.blob.core.windows.net/schemas/2.0/badgehubevent.avsc"
        val first = resolver.resolveWriterSchema(allowed)
        assertEquals(schema("badgehub-event-schema-v2.avsc"), first)
        // The second call returns the very same Schema object, and the fetched list still holds
        // one URL, so the first result was cached.
        assertSame(first, resolver.resolveWriterSchema(allowed))
        assertEquals(listOf(URL(allowed)), fetched)

        // A URL on an unrelated host resolves to null and is never handed to the fetcher.
        assertNull(resolver.resolveWriterSchema("https://example.com/schemas/2.0/badgehubevent.avsc"))
        assertEquals(1, fetched.size)
    }
}
