/*
 * Posts BadgeHub person events through the live webhook and checks what the driver writes: people
 * and their emails, phones and addresses; credentials and the templates they use; door privileges
 * taken from security groups; photos; deletes; and the limits between accounts. Every test goes
 * through TestDaemon.send, so the event has been written before anything is asserted. The tests
 * share one daemon and two controllers, so each test uses its own person uids to keep clear of the
 * others.
 */
package z9

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.AppAccessModifiers
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhoneType
import z9.om.credholder.CredHolderPrivBinding

/**
 * One instance for the class gives every test the same daemon, database and controllers, so rows
 * written by one test are still there during the next.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Domain2BadgeHubTest {
    private val daemon = TestDaemon()
    /**
     * Never null, because addController creates an account unless it is told not to.
     */
    private val accountA = daemon.addController("secret-a")!!

    init {
        // A second controller with its own account, used only to show that one account cannot
        // touch another's people.
        daemon.addController("secret-b")
        daemon.tx { session ->
            session.persist(CredTemplate().apply { tag = "CARD_PIN"; account = accountA })
            // Marked as a unique PIN; the PIN credentials below land on this template, and their
            // pinUnique flag is set from it.
            session.persist(CredTemplate().apply { tag = "UNIQUE_PIN"; account = accountA; cardPinTemplate = CardPinTemplate().apply { pinUnique = true } })
        }
    }

    @AfterAll
    fun stop() = daemon.close()

    /**
     * The block runs inside the transaction, so lazy collections can still be read; singleResult
     * fails when there is not exactly one person with the uuid.
     */
    private fun <T> credHolder(uuid: String, block: (CredHolder) -> T): T = daemon.tx { session ->
        block(session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uuid", CredHolder::class.java).setParameter("uuid", uuid).singleResult)
    }

    private fun creds(uuid: String): Map<String?, Cred> = daemon.tx { session ->
        session.createQuery("FROM Cred c JOIN FETCH c.credTemplate WHERE c.credHolder.uuid = :uuid", Cred::class.java)
            .setParameter("uuid", uuid).list().associateBy { it.uuid }
    }

    private fun boundGroups(uuid: String): Set<String?> =
        credHolder(uuid) { ch -> ch.privBindings.map { (it.priv as DoorAccessPriv).name }.toSet() }

    @Test
    fun upsertCreatesThenUpdatesPerson() {
        // The blank work email and the address with an empty line1 should both be dropped; the
        // Personal address becomes HOME.
        daemon.send(event(person("upsert-1", "prefix" to "Dr", "middlename" to "King", "department" to "Maths",
            "birthdate" to "1815-12-10", "emaillist" to listOf(
                mapOf("typeuid" to "e1", "typename" to "Work", "email" to "ada@example.com"),
                mapOf("typeuid" to "e2", "typename" to "Home", "email" to " ")),
            "phonelist" to listOf(mapOf("typeuid" to "p1", "typename" to "Mobile", "phone" to "555 0100", "countrycode" to "+44", "extension" to "7")),
            "addresslist" to listOf(
                mapOf("typeuid" to "a1", "typename" to "Personal", "line1" to "12 St James's Sq", "line2" to "Floor 2", "line3" to "Rear", "city" to "London"),
                mapOf("typeuid" to "a2", "typename" to "Work", "line1" to "")))), "secret-a")
        val unid = credHolder("upsert-1") { ch ->
            assertEquals(accountA.unid, ch.account!!.unid)
            // prefix goes to title, idnumber to idNum and department to comments, and the person
            // is enabled, set to English and allowed door privileges.
            assertEquals(listOf("Dr", "Ada", "King", "Lovelace", "42", "Maths", "1815-12-10", true, "en", true),
                listOf(ch.title, ch.first, ch.middle, ch.last, ch.idNum, ch.comments, ch.birthDate.toString(), ch.enabled, ch.language, ch.allowedPrivTypes!!.door))
            assertNotNull(ch.effective)
            assertEquals(listOf("WORK ada@example.com"), ch.emails!!.map { "${it.type} ${it.email}" })
            // The country code goes before the number and the extension after it with "ext.".
            assertEquals(listOf("MOBILE +44 555 0100 ext. 7"), ch.phones!!.map { "${it.type} ${it.num}" })
            assertEquals(listOf("HOME 12 St James's Sq Floor 2, Rear London"),
                ch.streetAddrs!!.map { "${it.type} ${it.streetAddr!!.line1} ${it.streetAddr!!.line2} ${it.streetAddr!!.city}" })
            ch.unid
        }
        // Same uid again: the person is updated in place and keeps its unid, and an empty phone
        // list removes every phone.
        daemon.send(event(person("upsert-1", "firstname" to "Augusta", "phonelist" to emptyList<Any>())), "secret-a")
        credHolder("upsert-1") { ch ->
            assertEquals(listOf(unid, "Augusta", "Lovelace"), listOf(ch.unid, ch.first, ch.last))
            assertTrue(ch.phones!!.isEmpty())
        }
    }

    @Test
    fun missingNamesBecomeDash() {
        // A null first name and a blank last name are both stored as "-".
        daemon.send(event(person("noname-1", "firstname" to null, "lastname" to " ")), "secret-a")
        credHolder("noname-1") { ch -> assertEquals(listOf("-", "-"), listOf(ch.first, ch.last)) }
    }

    @Test
    fun twoFactorIsClearedUnlessEmailAndMobileRemain() {
        val email = "emaillist" to listOf(mapOf("typeuid" to "e", "typename" to "Work", "email" to "a@example.com"))
        val mobile = mapOf("typeuid" to "p", "typename" to "Mobile", "phone" to "555")
        daemon.send(event(person("2fa-1", email, "phonelist" to listOf(mobile))), "secret-a")
        // The change goes to a managed entity and is written when the transaction commits, with no
        // explicit save.
        fun requireTwoFactor() = daemon.tx { session ->
            session.createQuery("FROM CredHolder ch WHERE ch.uuid = '2fa-1'", CredHolder::class.java).singleResult
                .appAccessModifiers = AppAccessModifiers().apply { twoFactorRequired = true }
        }
        requireTwoFactor()
        daemon.send(event(person("2fa-1", email, "phonelist" to listOf(mobile))), "secret-a")
        // The person still has an email and a mobile, so the flag set by hand survives the update.
        assertEquals(true, credHolder("2fa-1") { it.appAccessModifiers!!.twoFactorRequired })
        // The same number retyped as Work leaves no mobile, so the requirement is cleared.
        daemon.send(event(person("2fa-1", email, "phonelist" to listOf(mobile + ("typename" to "Work")))), "secret-a")
        assertEquals(false, credHolder("2fa-1") { it.appAccessModifiers!!.twoFactorRequired })
        requireTwoFactor()
        // No email this time, which also clears the flag.
        daemon.send(event(person("2fa-1", "phonelist" to listOf(mobile))), "secret-a")
        assertEquals(false, credHolder("2fa-1") { it.appAccessModifiers!!.twoFactorRequired })
    }

    @Test
    fun credentialsAreCreatedUpdatedAndDeleted() {
        // The expiry carries a +01:00 offset, so 2031-01-01T00:00+01:00 is expected as
        // 2030-12-31T23:00Z.
        val card = mapOf("uid" to "card-1", "credentialtypename" to "Proximity card", "value" to "123456", "facilitycode" to "17",
            "unzonedactivationdate" to "2030-01-01T00:00:00Z", "unzonedexpirationdate" to "2031-01-01T00:00:00+01:00")
        // Uses credentialuid instead of uid, and a type name with surrounding spaces and lower
        // case that must still be read as a PIN.
        val pin = mapOf("credentialuid" to "pin-1", "credentialtypename" to " pin code ", "value" to "4321")
        // Times with no offset must be read as UTC, and the .250 fraction must be kept.
        val unzoned = mapOf("uid" to "unzoned-1", "value" to "5", "unzonedactivationdate" to "2030-01-01T08:30:00",
            "unzonedexpirationdate" to "2031-01-01T00:00:00.250")
        daemon.send(event(person("creds-1"), credentials = listOf(card, pin, unzoned)), "secret-a")
        creds("creds-1").let { creds ->
            assertEquals(listOf(Instant.parse("2030-01-01T08:30:00Z"), Instant.parse("2031-01-01T00:00:00.250Z")),
                creds.getValue("unzoned-1").let { listOf(it.effective!!.toInstant(), it.expires!!.toInstant()) })
            val cardCred = creds.getValue("card-1")
            assertEquals(listOf("123456".toBigInteger(), 17, null, "CARD_PIN", true, accountA.unid),
                listOf(cardCred.cardPin!!.credNum, cardCred.cardPin!!.facilityCode, cardCred.cardPin!!.pin, cardCred.credTemplate!!.tag, cardCred.enabled, cardCred.account!!.unid))
            assertEquals(Instant.parse("2030-01-01T00:00:00Z"), cardCred.effective!!.toInstant())
            assertEquals(Instant.parse("2030-12-31T23:00:00Z"), cardCred.expires!!.toInstant())
            val pinCred = creds.getValue("pin-1")
            assertEquals(listOf("4321", null, "UNIQUE_PIN", true), listOf(pinCred.cardPin!!.pin, pinCred.cardPin!!.credNum, pinCred.credTemplate!!.tag, pinCred.cardPin!!.pinUnique))
        }
        // The person's own pin mirrors the value of its PIN credential.
        assertEquals("4321", credHolder("creds-1") { it.pin })

        // The card becomes a PIN, with an expiry before its activation; the old PIN leaves the snapshot.
        daemon.send(event(person("creds-1"), credentials = listOf(card + mapOf("credentialtypename" to "PIN", "value" to "9999",
            "unzonedexpirationdate" to "2029-06-01T12:00:00Z"))), "secret-a")
        // pin-1 and unzoned-1 were missing from this snapshot, so only card-1 is left.
        val cardCred = creds("creds-1").values.single()
        assertEquals(listOf("card-1", "9999", null, "UNIQUE_PIN", true),
            listOf(cardCred.uuid, cardCred.cardPin!!.pin, cardCred.cardPin!!.credNum, cardCred.credTemplate!!.tag, cardCred.cardPin!!.pinUnique))
        // An expiry at 2029-06-01T12:00Z comes before the 2030 activation, so the activation is
        // set one hour before the expiry, at 11:00Z.
        assertEquals(Instant.parse("2029-06-01T11:00:00Z"), cardCred.effective!!.toInstant())
        assertEquals("9999", credHolder("creds-1") { it.pin })

        daemon.send(event(person("creds-1"), credentials = listOf(card)), "secret-a")
        val backToCard = creds("creds-1").getValue("card-1")
        // Turning back into a card restores the number and the CARD_PIN template, and clears both
        // the PIN and its unique flag.
        assertEquals(listOf("123456".toBigInteger(), null, null, "CARD_PIN"),
            listOf(backToCard.cardPin!!.credNum, backToCard.cardPin!!.pin, backToCard.cardPin!!.pinUnique, backToCard.credTemplate!!.tag))
        // With no PIN credential left, the person's pin is cleared.
        assertNull(credHolder("creds-1") { it.pin })
    }

    @Test
    fun securityGroupsBecomeDoorPrivBindings() {
        val (adoptable, tagged, stale) = daemon.tx { session ->
            val adoptable = DoorAccessPriv().apply { name = "Lobby"; account = accountA }
            // A tagged privilege, which the checks below show survives every change of groups.
            val tagged = DoorAccessPriv().apply { name = "Tagged"; tag = "ALL_DOORS"; account = accountA }
            // Has an externalId that no event lists, so its binding should be removed.
            val stale = DoorAccessPriv().apply { name = "Stale"; externalId = "sg-stale"; account = accountA }
            listOf(adoptable, tagged, stale).forEach { session.persist(it) }
            listOf(adoptable, tagged, stale)
        }
        daemon.send(event(person("groups-1")), "secret-a")
        daemon.tx { session ->
            val ch = session.createQuery("FROM CredHolder ch WHERE ch.uuid = 'groups-1'", CredHolder::class.java).singleResult
            // Bindings made by hand, so that the event has existing bindings to keep or drop.
            listOf(tagged, stale).forEach { priv -> session.persist(CredHolderPrivBinding().apply { this.priv = priv; credHolder = ch }) }
        }
        daemon.send(event(person("groups-1"), securitygroups = listOf(
            mapOf("uid" to "sg-lobby", "name" to "Lobby"), mapOf("uid" to "sg-new", "name" to "Server room"),
            mapOf("uid" to "sg-new", "name" to "Repeated"), mapOf("name" to "No uid"), mapOf("uid" to "sg-noname"))), "secret-a")
        assertEquals(setOf("Lobby", "Server room", "Tagged"), boundGroups("groups-1"))
        val privs = daemon.tx { session ->
            session.createQuery("FROM DoorAccessPriv dap", DoorAccessPriv::class.java).list().associateBy { it.externalId }
        }
        // The existing Lobby privilege was reused, not created again, and now carries the group's
        // uid.
        assertEquals(adoptable.unid, privs.getValue("sg-lobby").unid)
        // A new privilege is created for an unknown group, enabled, and placed in the sender's
        // account.
        assertEquals(listOf("Server room", true, accountA.unid), privs.getValue("sg-new").let { listOf(it.name, it.enabled, it.account!!.unid) })
        assertFalse(privs.values.any { it.name == "Repeated" || it.name == "No uid" || it.externalId == "sg-noname" })

        daemon.send(event(person("groups-1"), securitygroups = listOf(mapOf("uid" to "sg-lobby", "name" to "Main lobby"))), "secret-a")
        // The new name is written to the privilege, and sg-new, absent from this list, loses its
        // binding.
        assertEquals(setOf("Main lobby", "Tagged"), boundGroups("groups-1"))

        // No list leaves the bindings; an empty list is a person in no group.
        daemon.send(event(person("groups-1")), "secret-a")
        assertEquals(setOf("Main lobby", "Tagged"), boundGroups("groups-1"))
        daemon.send(event(person("groups-1"), securitygroups = emptyList()), "secret-a")
        // Even an empty list leaves the tagged privilege bound.
        assertEquals(setOf("Tagged"), boundGroups("groups-1"))
    }

    @Test
    fun photoIsStoredSkippedWhenUnchangedAndRemoved(@TempDir dir: File) {
        // A 3×2 PNG is made in memory, and its MD5 is taken as lowercase hex to compare with the
        // stored md5sum.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val md5 = MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) }
        val file = File(dir, "photo.png").apply { writeBytes(png) }
        daemon.send(event(person("photo-1", "photourl" to file.toURI().toString())), "secret-a")
        credHolder("photo-1") { ch ->
            val image = ch.photo!!.image!!
            // The photo's uuid is the person's uid, and the photo belongs to the person's account.
            assertEquals(listOf("PNG", 3, 2, png.size, md5, "photo-1", accountA.unid),
                listOf(image.imageFormat.toString(), image.width, image.height, image.bytesLen, image.md5sum, ch.photo!!.uuid, ch.photo!!.account!!.unid))
        }

        // Served over HTTP with no extension: the format comes from the magic bytes.
        val gif = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", it) }.toByteArray()
        // Port 0 lets the server take any free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/photo") { exchange -> exchange.sendResponseHeaders(200, gif.size.toLong()); exchange.responseBody.use { it.write(gif) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/photo"
            daemon.send(event(person("photo-1", "photourl" to url)), "secret-a")
            assertEquals(listOf("GIF", 4, gif.size), credHolder("photo-1") { ch -> ch.photo!!.image!!.let { listOf(it.imageFormat.toString(), it.width, it.bytesLen) } })
            val storedMd5 = credHolder("photo-1") { it.photo!!.image!!.md5sum }
            // The URL points back at the PNG, but its hash matches the stored photo, so nothing is
            // fetched and the GIF stays.
            daemon.send(event(person("photo-1", "photourl" to file.toURI().toString(), "photohash" to storedMd5)), "secret-a")
            assertEquals("GIF", credHolder("photo-1") { it.photo!!.image!!.imageFormat.toString() })
        } finally {
            server.stop(0)
        }

        // An empty photo URL removes the photo.
        daemon.send(event(person("photo-1", "photourl" to "")), "secret-a")
        assertNull(credHolder("photo-1") { it.photo })
    }

    @Test
    fun deleteTakesEverythingWithIt() {
        val everything = event(person("delete-1", "phonelist" to listOf(mapOf("typeuid" to "p", "typename" to "Home", "phone" to "555"))),
            credentials = listOf(mapOf("uid" to "delete-card", "value" to "1")),
            securitygroups = listOf(mapOf("uid" to "sg-delete", "name" to "Delete door")))
        daemon.send(everything, "secret-a")
        // A delete event carries the same person with EntityDeleted as its only event.
        daemon.send(event(person("delete-1"), events = listOf("EntityDeleted")), "secret-a")
        assertNull(daemon.credHolder("delete-1"))
        assertTrue(creds("delete-1").isEmpty())
        daemon.tx { session ->
            assertEquals(0L, session.createQuery("SELECT count(b) FROM CredHolderPrivBinding b WHERE b.credHolder.uuid = 'delete-1'", Long::class.javaObjectType).singleResult)
            // The count runs over every person; no other test sends a Home phone, so a count of
            // zero shows this person's phone was removed.
            assertEquals(0L, session.createQuery("SELECT count(p) FROM CredHolderPhone p WHERE p.type = :type", Long::class.javaObjectType)
                .setParameter("type", CredHolderPhoneType.HOME).singleResult)
        }

        daemon.send(everything, "secret-a")
        // An update that marks the person inactive deletes the person just as the delete event
        // does.
        daemon.send(event(person("delete-1", "activestatus" to false)), "secret-a")
        assertNull(daemon.credHolder("delete-1"))
    }

    @Test
    fun anotherAccountsPersonIsNeitherUpdatedNorDeleted() {
        daemon.send(event(person("mine-1")), "secret-a")
        // Sent with the other controller's secret: the change must not reach account A's person.
        daemon.send(event(person("mine-1", "firstname" to "Mallory")), "secret-b")
        daemon.send(event(person("mine-1"), events = listOf("EntityDeleted")), "secret-b")
        credHolder("mine-1") { ch -> assertEquals(listOf("Ada", accountA.unid), listOf(ch.first, ch.account!!.unid)) }
    }
}
