/*
 * Turns one BadgeHub CloudEvent into persisted CredHolder, Cred, DoorAccessPriv, binding and photo
 * rows inside a Hibernate session supplied by the caller. processBadgeHubUser chooses between
 * delete and upsert. The upsert path finds or creates the CredHolder and copies person fields onto
 * it. It then reconciles credentials, security groups and the photo, in that order, treating each
 * event list as a full snapshot, so rows missing from it are removed. An instance holds only a log
 * prefix and a default language, so all state lives in the session and the passed account. This
 * code saves, deletes and flushes, but never commits.
 */
package z9.drivers.badgehub

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import javax.imageio.ImageIO

import org.hibernate.Session

import z9.db.DbFacade
import z9.drivers.badgehub.om.BadgeHubAddress
import z9.drivers.badgehub.om.BadgeHubCredential
import z9.drivers.badgehub.om.BadgeHubEmail
import z9.drivers.badgehub.om.BadgeHubEntity
import z9.drivers.badgehub.om.BadgeHubPhone
import z9.drivers.badgehub.om.BadgeHubSecurityGroup
import z9.drivers.badgehub.om.BadgeHubUser
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.Image
import z9.om.ImageFormat
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.PrivTypes
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.credholder.CredHolderPhoto
import z9.om.credholder.CredHolderPrivBinding
import z9.om.credholder.CredHolderStreetAddr
import z9.om.credholder.CredHolderStreetAddrType
import z9.om.loc.StreetAddr
import z9.util.Logging
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2BadgeHub::class.java, "z9.drivers.badgehub", "Domain2BadgeHub")

/**
 * updateCredHolderFromEntity writes this into first or last when neither the event nor the stored
 * CredHolder has that name, so neither field is left blank after an upsert.
 */
const val MISSING_NAME_PLACEHOLDER = "-"

/**
 * Stores BadgeHub CloudEvents into domain objects in the database.
 * The account is NOT taken from the event -- it is passed in by the caller.
 */
@Obfuscate
class Domain2BadgeHub(val logPrefix: String, val defaultLanguage: String) {

    /**
     * Process a BadgeHub [BadgeHubUser] (CloudEvents envelope) and store into the database.
     */
    fun processBadgeHubUser(session: Session, account: Account?, badgeHubUser: BadgeHubUser, accountIdentifier: String) {
        // The isDebugEnabled guard keeps the string template from being built when debug logging
        // is off; the same pattern recurs throughout the class.
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processBadgeHubUser: eventId=${badgeHubUser.id}, type=${badgeHubUser.type}, accountIdentifier=${accountIdentifier}")
        }
        
        // An event without data is logged and dropped; nothing in the session is read or written.
        val eventData = badgeHubUser.data
        if (eventData == null) {
            logger.warn("${logPrefix}processBadgeHubUser: CloudEvent has no data field, skipping")
            return
        }
        
        val entity = eventData.entity
        val events = eventData.events
        
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processBadgeHubUser: entity.uid=${entity.uid}, entity.idnumber=${entity.idnumber}, events=${events}")
        }
        
        // Determine if this is a delete event (EntityDeleted or activestatus=false)
        val isDelete = events.contains("EntityDeleted") || entity.activestatus == false
        
        // activestatus is compared with false explicitly, so a null status does not count as a
        // delete. Example: events=[EntityUpdated] with activestatus=null takes the upsert branch,
        // while either an EntityDeleted event or activestatus=false takes this one.
        if (isDelete) {
            handleCredHolderDeletionFromEntity(session, account, entity)
            logger.info("${logPrefix}processBadgeHubUser: Successfully processed entity as delete, uid=${entity.uid}")
        } else {
            // A null result means the uid already belongs to a holder in another account, and
            // nothing was written for this event.
            val credHolder = findOrCreateCredHolderFromEntity(session, account, entity, eventData.credentials, eventData.securitygroups)
            if (credHolder == null) {
                logger.info("${logPrefix}processBadgeHubUser: skipped entity uid=${entity.uid} (cross-account uuid collision -- see warning above)")
            } else {
                logger.info("${logPrefix}processBadgeHubUser: Successfully processed entity as upsert, uid=${entity.uid}")
            }
        }
    }

    /**
     * Returns the CredHolder that now represents the entity, or null when its uid belongs to a
     * CredHolder of a different account. The order is fixed: the holder is saved first, and a new
     * one is also flushed, so it exists before Cred rows and bindings refer to it. Door privileges
     * and bindings follow, then the photo. For credentials and securitygroups, null leaves
     * existing rows alone. An empty list removes every uuid-bearing Cred or every untagged door
     * binding.
     */
    private fun findOrCreateCredHolderFromEntity(session: Session, account: Account?, entity: BadgeHubEntity, credentials: List<BadgeHubCredential>?, securitygroups: List<BadgeHubSecurityGroup>?): CredHolder? {
        val uniqueIdentifier = entity.uid

        // Look up by uuid == entity.uid.
        // NOTE: CredHolder.uuid is GLOBALLY UNIQUE across all accounts, so a match may live under a
        // DIFFERENT account than the webhook targets. In that case we must NOT attach that existing
        // CredHolder to this account. Skip instead.
        val existingCredHolders = session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uniqueIdentifier")
            .setParameter("uniqueIdentifier", uniqueIdentifier)
            .list() as MutableList<CredHolder>
        
        val credHolder: CredHolder
        if (existingCredHolders.isNotEmpty()) {
            // Only the first match is used.
            credHolder = existingCredHolders[0]

            val existingAccountUnid = credHolder.account?.unid
            val targetAccountUnid = account?.unid
            // The skip needs both accounts to be known. When either the stored holder or the call
            // has no account, the existing holder is reused, and a non-null account is assigned
            // below. Example: stored unid 7 with target 9 is skipped; stored null with target 9 is
            // moved to account 9.
            if (existingAccountUnid != null && targetAccountUnid != null && existingAccountUnid != targetAccountUnid) {
                logger.warn("${logPrefix}findOrCreateCredHolderFromEntity: skipping entity.uid=$uniqueIdentifier -- ${Logging.toRefString(credHolder)} already exists under account unid=$existingAccountUnid but this webhook targets account unid=$targetAccountUnid; refusing to create a duplicate (CredHolder.uuid is globally unique)")
                return null
            }

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}findOrCreateCredHolderFromEntity: Found existing ${Logging.toRefString(credHolder)}")
            }

            // Update from entity data
            updateCredHolderFromEntity(credHolder, entity)

            // Update account if provided
            if (account != null) {
                // A holder with no account is moved into the webhook's account here. A null
                // account never clears an existing one.
                credHolder.account = account
            }

            // Always ensure PrivTypes.door is set to true for BadgeHub CredHolders
            val allowedPrivTypes = credHolder.allowedPrivTypes ?: PrivTypes().also { credHolder.allowedPrivTypes = it }
            // The flag is set on update as well as on create, so a holder whose door flag was
            // cleared elsewhere gets it back on the next event.
            allowedPrivTypes.door = true

            // saveOrUpdate covers a holder that is detached from this session as well as one
            // already attached to it.
            session.saveOrUpdate(credHolder)
        } else {
            // Create new CredHolder
            val newCredHolder = CredHolder()
            // The entity uid becomes CredHolder.uuid, the key that both this lookup and
            // handleCredHolderDeletionFromEntity query on.
            newCredHolder.uuid = uniqueIdentifier
            newCredHolder.account = account
            // effective is stamped only when the holder is created; the update branch never
            // changes it.
            newCredHolder.effective = Date()
            // The constructor's default language is applied only to new holders; existing ones
            // keep theirs.
            newCredHolder.language = defaultLanguage
            
            // Always set PrivTypes.door to true for BadgeHub CredHolders
            val allowedPrivTypes = newCredHolder.allowedPrivTypes ?: PrivTypes().also { newCredHolder.allowedPrivTypes = it }
            allowedPrivTypes.door = true
            
            // A new holder starts with blank names, so a first or last name missing from the event
            // becomes the '-' placeholder here.
            updateCredHolderFromEntity(newCredHolder, entity)
            
            // The holder must be persistent before processCredentials binds it as a query
            // parameter and new Cred rows point to it.
            session.save(newCredHolder)
            session.flush() // Flush to ensure CredHolder is persisted before creating Cred records
            
            logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Created new ${Logging.toRefString(newCredHolder)}")
            
            credHolder = newCredHolder
        }
        
        // A null list means the event carried no credentials, so existing Creds are left alone. An
        // empty list still runs and deletes them.
        if (credentials != null) {
            processCredentials(session, credHolder, credentials)
        }
        
        // Process security groups after the CredHolder is persisted. As with credentials, only an
        // absent list leaves the bindings alone: an empty one is a snapshot with no groups.
        if (securitygroups != null) {
            // processSecurityGroups creates, renames or adopts the privs for the snapshot's groups
            // and returns them; the bindings are then compared against that list.
            val doorAccessPrivs = processSecurityGroups(session, account, securitygroups)
            
            // Remove existing bindings for door privs that are NOT in the current snapshot.
            // Only door privs without a tag are removed; tagged privs are left untouched.
            val currentSecurityGroupUnids = doorAccessPrivs.map { it.unid }.toSet()
            // A binding is removed only when its priv is an untagged DOOR priv whose unid is
            // missing from the snapshot. Example: bound to untagged door privs 11 and 12 and
            // tagged priv 13, with a snapshot resolving to 12 and 14. The binding to 11 is
            // removed, 13 is kept, and 14 is added below. The filter builds a separate list, so
            // removing from privBindings in the loop does not alter the collection being iterated.
            val bindingsToRemove = credHolder.privBindings.filter { binding ->
                val priv = binding.priv
                priv != null && 
                priv.privType == PrivType.DOOR && 
                priv.tag.isNullOrBlank() &&
                !currentSecurityGroupUnids.contains(priv.unid)
            }
            for (bindingToRemove in bindingsToRemove) {
                // The binding is dropped from the collection as well as deleted, so the in-memory
                // holder matches the session.
                credHolder.privBindings.remove(bindingToRemove)
                session.delete(bindingToRemove)
                // The safe cast yields null for a priv that is not a DoorAccessPriv, and the log
                // then shows the name as 'unknown'.
                val priv = bindingToRemove.priv as? DoorAccessPriv
                val name = priv?.name ?: "unknown"
                logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Removed CredHolderPrivBinding for DoorAccessPriv unid=${bindingToRemove.priv?.unid} name='$name' from ${Logging.toRefString(credHolder)} (not in current snapshot)")
            }
            
            // A binding is added only for privs not already bound, so replaying the same snapshot
            // creates nothing new.
            for (doorAccessPriv in doorAccessPrivs) {
                // Check if binding already exists
                val existingBinding = credHolder.privBindings.find { binding ->
                    binding.priv?.unid == doorAccessPriv.unid
                }
                
                if (existingBinding == null) {
                    // Create new binding
                    val binding = CredHolderPrivBinding()
                    binding.priv = doorAccessPriv
                    binding.credHolder = credHolder
                    session.save(binding)
                    // Adding to privBindings means a later snapshot entry that resolves to the
                    // same priv finds this binding and is not bound twice.
                    credHolder.privBindings.add(binding)
                    logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Created CredHolderPrivBinding for ${Logging.toRefString(doorAccessPriv)} for ${Logging.toRefString(credHolder)}")
                }
            }
            
            // Flush to ensure security group bindings are committed
            session.flush()
        }
        
        // Process photo from photourl
        processPhoto(session, account, credHolder, entity.photourl, entity.photohash)
        
        // Photo download and decode errors are caught and logged inside processPhoto, so the
        // holder is returned even when its photo was not updated.
        return credHolder
    }

    /**
     * Copies person fields onto the holder under two rules. Names, title, idNum, comments and
     * birthDate are overwritten only by non-blank event values. enabled, emails, phones and
     * addresses are always replaced, so a missing list empties them. Existing collections are
     * cleared and refilled in place rather than swapped, which keeps the same collection instance
     * on the holder. The session is not touched here.
     */
    internal fun updateCredHolderFromEntity(credHolder: CredHolder, entity: BadgeHubEntity) {
        // firstname -> first
        if (!entity.firstname.isNullOrBlank()) {
            credHolder.first = entity.firstname
        }
        // middlename -> middle
        if (!entity.middlename.isNullOrBlank()) {
            credHolder.middle = entity.middlename
        }
        // lastname -> last
        if (!entity.lastname.isNullOrBlank()) {
            credHolder.last = entity.lastname
        }
        // If first or last is still blank after applying entity data, substitute "-"
        if (credHolder.first.isNullOrBlank()) {
            // Blank event values never overwrite a stored name, so the placeholder appears only
            // when the holder had no name of its own. A later event with a real name replaces it.
            credHolder.first = MISSING_NAME_PLACEHOLDER
            logger.warn("${logPrefix}updateCredHolderFromEntity: BadgeHub entity.uid=${entity.uid} idnumber=${entity.idnumber} has no first name; substituting '-'")
        }
        if (credHolder.last.isNullOrBlank()) {
            credHolder.last = MISSING_NAME_PLACEHOLDER
            logger.warn("${logPrefix}updateCredHolderFromEntity: BadgeHub entity.uid=${entity.uid} idnumber=${entity.idnumber} has no last name; substituting '-'")
        }
        // prefix -> title
        if (!entity.prefix.isNullOrBlank()) {
            credHolder.title = entity.prefix
        }
        // Set autoSetName since we're deriving the name from the BadgeHub data
        // This ensures the name is consistent with the first/last names
        credHolder.autoSetName = true
        // idnumber -> idNum
        if (!entity.idnumber.isNullOrBlank()) {
            credHolder.idNum = entity.idnumber
        }
        // department -> comments
        if (!entity.department.isNullOrBlank()) {
            // Any earlier comments text is replaced whenever the event carries a department.
            credHolder.comments = entity.department
        }
        // birthdate -> birthDate (parse ISO date string)
        entity.birthdate?.let { birthdateStr ->
            if (birthdateStr.isNotBlank()) {
                try {
                    // A new formatter is built for each call, since SimpleDateFormat is not
                    // thread-safe. It is lenient by default, so out-of-range parts roll over:
                    // '2023-02-30' becomes March 2. Parsing uses the JVM default time zone.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                    val parsedDate = dateFormat.parse(birthdateStr)
                    credHolder.birthDate = java.sql.Date(parsedDate.time)
                } catch (e: Exception) {
                    // An unparsable birthdate is logged and the previous birthDate is kept.
                    logger.warn("${logPrefix}updateCredHolderFromEntity: Failed to parse birthdate: $birthdateStr for ${Logging.toRefString(credHolder)}", e)
                }
            }
        }
        // activestatus -> enabled
        credHolder.enabled = entity.activestatus
        // emaillist -> emails (create new collection with mapped emails)
        val newEmails = entity.emaillist?.mapNotNull { mapBadgeHubEmailToCredHolderEmail(it) } ?: emptyList()
        logger.info("${logPrefix}updateCredHolderFromEntity: BadgeHub emaillist size=${entity.emaillist?.size ?: 0}, mapped to ${newEmails.size} CredHolderEmail(s) for ${Logging.toRefString(credHolder)}")
        // A null collection gets a fresh list; otherwise the existing instance is emptied and
        // refilled.
        if (credHolder.emails == null) {
            credHolder.emails = newEmails.toMutableList()
        } else {
            credHolder.emails!!.clear()
            credHolder.emails!!.addAll(newEmails)
        }
        // phonelist -> phones (create new collection with mapped phones)
        val newPhones = entity.phonelist?.mapNotNull { mapBadgeHubPhoneToCredHolderPhone(it) } ?: emptyList()
        // The count is taken from the mapped phones, so a typename of 'Mobile' in any letter case
        // counts, while an entry with a blank number is dropped and does not.
        val mobilePhoneCount = newPhones.count { it.type == CredHolderPhoneType.MOBILE }
        logger.info("${logPrefix}updateCredHolderFromEntity: BadgeHub phonelist size=${entity.phonelist?.size ?: 0}, mapped to ${newPhones.size} CredHolderPhone(s) (${mobilePhoneCount} MOBILE) for ${Logging.toRefString(credHolder)}")
        // Set credHolder on each phone for the foreign key
        newPhones.forEach { it.credHolder = credHolder }
        if (credHolder.phones == null) {
            credHolder.phones = newPhones.toMutableList()
        } else {
            credHolder.phones!!.clear()
            credHolder.phones!!.addAll(newPhones)
        }
        // Clear twoFactorRequired unless both an email and a mobile phone are present.
        val hasTwoFactorRequired = credHolder.appAccessModifiers?.twoFactorRequired == true
        val hasEmail = newEmails.isNotEmpty()
        val hasMobilePhone = mobilePhoneCount > 0
        if (hasTwoFactorRequired && (!hasEmail || !hasMobilePhone)) {
            logger.info("${logPrefix}updateCredHolderFromEntity: Clearing twoFactorRequired because hasEmail=$hasEmail, hasMobilePhone=$hasMobilePhone for ${Logging.toRefString(credHolder)}")
            credHolder.appAccessModifiers?.twoFactorRequired = false
        }
        // addresslist -> streetAddrs (create new collection with mapped addresses)
        val newAddrs = entity.addresslist?.mapNotNull { mapBadgeHubAddressToCredHolderStreetAddr(it) } ?: emptyList()
        // Addresses follow the same rule as emails and phones: null gets a new list, otherwise
        // clear and refill.
        if (credHolder.streetAddrs == null) {
            credHolder.streetAddrs = newAddrs.toMutableList()
        } else {
            credHolder.streetAddrs!!.clear()
            credHolder.streetAddrs!!.addAll(newAddrs)
        }
    }

    /**
     * Returns null for a blank address, so mapNotNull drops it. The typename match ignores case:
     * PERSONAL is folded into HOME, and null or unknown names become OTHER.
     */
    private fun mapBadgeHubEmailToCredHolderEmail(badgeHubEmail: BadgeHubEmail): CredHolderEmail? {
        if (badgeHubEmail.email.isNullOrBlank()) {
            return null
        }
        // Map BadgeHub typename to CredHolderEmailType
        val emailType = when (badgeHubEmail.typename?.uppercase()) {
            "HOME" -> CredHolderEmailType.HOME
            "WORK" -> CredHolderEmailType.WORK
            "PERSONAL" -> CredHolderEmailType.HOME
            else -> CredHolderEmailType.OTHER
        }
        return CredHolderEmail(emailType, badgeHubEmail.email)
    }

    /**
     * Example: countrycode '+1', phone '555 0100' and extension '22' give '+1 555 0100 ext. 22'. A
     * blank countrycode or extension is omitted together with its separator.
     */
    private fun mapBadgeHubPhoneToCredHolderPhone(badgeHubPhone: BadgeHubPhone): CredHolderPhone? {
        if (badgeHubPhone.phone.isNullOrBlank()) {
            return null
        }
        // Format: countrycode + phone + extension (if present)
        val formattedNum = buildString {
            if (!badgeHubPhone.countrycode.isNullOrBlank()) {
                append(badgeHubPhone.countrycode).append(" ")
            }
            append(badgeHubPhone.phone)
            if (!badgeHubPhone.extension.isNullOrBlank()) {
                append(" ext. ").append(badgeHubPhone.extension)
            }
        }
        // Map BadgeHub typename to CredHolderPhoneType
        val phoneType = when (badgeHubPhone.typename?.uppercase()) {
            "MOBILE" -> CredHolderPhoneType.MOBILE
            "HOME" -> CredHolderPhoneType.HOME
            "WORK" -> CredHolderPhoneType.WORK
            "PERSONAL" -> CredHolderPhoneType.HOME
            else -> CredHolderPhoneType.OTHER
        }
        return CredHolderPhone(phoneType, formattedNum)
    }

    /**
     * An address is kept when it has either a first line or a city, and dropped only when both are
     * blank.
     */
    private fun mapBadgeHubAddressToCredHolderStreetAddr(badgeHubAddress: BadgeHubAddress): CredHolderStreetAddr? {
        if (badgeHubAddress.line1.isNullOrBlank() && badgeHubAddress.city.isNullOrBlank()) {
            return null
        }
        // StreetAddr has only 2 address lines, so combine line2 and line3 if both present
        val line2Combined = when {
            // Example: line2 'Suite 4' and line3 'Floor 2' become 'Suite 4, Floor 2'. When only
            // one of them is present, it is used alone.
            !badgeHubAddress.line2.isNullOrBlank() && !badgeHubAddress.line3.isNullOrBlank() -> "${badgeHubAddress.line2}, ${badgeHubAddress.line3}"
            !badgeHubAddress.line2.isNullOrBlank() -> badgeHubAddress.line2
            !badgeHubAddress.line3.isNullOrBlank() -> badgeHubAddress.line3
            else -> null
        }
        val streetAddr = StreetAddr(
            badgeHubAddress.line1,
            line2Combined,
            badgeHubAddress.city,
            badgeHubAddress.state,
            badgeHubAddress.zipcode,
            badgeHubAddress.country
        )
        // Map BadgeHub typename to CredHolderStreetAddrType
        val addrType = when (badgeHubAddress.typename?.uppercase()) {
            "HOME" -> CredHolderStreetAddrType.HOME
            "WORK" -> CredHolderStreetAddrType.WORK
            "PERSONAL" -> CredHolderStreetAddrType.HOME
            else -> CredHolderStreetAddrType.OTHER
        }
        return CredHolderStreetAddr(addrType, streetAddr)
    }

    /**
     * Reconciles the holder's Cred rows with the snapshot, matched by uid. Known uuids are
     * updated, unknown ones are created, and stored Creds whose uuid is absent from the snapshot
     * are deleted. Last, credHolder.pin is set from the first PIN-type credential in the snapshot.
     */
    private fun processCredentials(session: Session, credHolder: CredHolder, credentials: List<BadgeHubCredential>) {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processCredentials: Processing ${credentials.size} credentials for CredHolder unid=${credHolder.unid}")
        }
        
        // Load existing Cred records for this CredHolder
        val existingCreds = session.createQuery("FROM Cred c WHERE c.credHolder = :credHolder")
            .setParameter("credHolder", credHolder)
            .list() as MutableList<Cred>
        
        // Keyed by Cred.uuid. If two stored Creds share a uuid, the map keeps only the last, but
        // neither is deleted, because that uuid counts as processed.
        val existingCredsByUuid = existingCreds.associateBy { it.uuid }
        val processedCredUids = mutableSetOf<String>()
        
        // Look up CredTemplate for CARD_PIN and UNIQUE_PIN if available
        val cardPinTemplate = lookupCredTemplate(session, credHolder.account, "CARD_PIN")
        // Both templates are looked up once per call and passed down; a missing one is only a
        // warning.
        val uniquePinTemplate = lookupCredTemplate(session, credHolder.account, "UNIQUE_PIN")
        if (cardPinTemplate == null) {
            logger.warn("${logPrefix}processCredentials: CredTemplate with tag CARD_PIN not found for account ${credHolder.account?.unid}")
        }
        if (uniquePinTemplate == null) {
            logger.warn("${logPrefix}processCredentials: CredTemplate with tag UNIQUE_PIN not found for account ${credHolder.account?.unid}")
        }
        
        // Process each credential from the snapshot
        for (badgeHubCred in credentials) {
            // uid takes precedence over credentialuid. The chosen value is both the match key and
            // the uuid of a new Cred.
            val credUid = badgeHubCred.uid ?: badgeHubCred.credentialuid
            if (credUid.isNullOrBlank()) {
                logger.warn("${logPrefix}processCredentials: Skipping credential with no uid or credentialuid")
                continue
            }
            
            // The uid is recorded before the update or create, so the delete pass below keeps the
            // matching Cred.
            processedCredUids.add(credUid)
            
            val existingCred = existingCredsByUuid[credUid]
            if (existingCred != null) {
                // Update existing Cred
                updateCredFromBadgeHubCredential(existingCred, badgeHubCred, cardPinTemplate, uniquePinTemplate)
                session.saveOrUpdate(existingCred)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentials: Updated existing ${Logging.toRefString(existingCred)} for credential uid=$credUid")
                }
            } else {
                // Create new Cred
                val newCred = createCredFromBadgeHubCredential(badgeHubCred, credHolder, credUid, cardPinTemplate, uniquePinTemplate)
                session.save(newCred)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentials: Created new ${Logging.toRefString(newCred)} for credential uid=$credUid")
                }
            }
        }
        
        // Delete Cred records that are NOT in the snapshot
        for (existingCred in existingCreds) {
            val uuid = existingCred.uuid
            // Creds with a null uuid are never deleted by this pass.
            if (uuid != null && !processedCredUids.contains(uuid)) {
                logger.info("${logPrefix}processCredentials: Deleting ${Logging.toRefString(existingCred)} (not in BadgeHub snapshot)")
                session.delete(existingCred)
            }
        }

        // Sync credHolder.pin with the PIN credential (credentialtypename 'PIN' or 'PIN code')
        val pinCred = credentials.firstOrNull { it.credentialtypename.isPinCredentialType() }
        // The pin is taken from the snapshot's first PIN-type credential even if that entry had no
        // uid and was skipped above. With no PIN credential, pinValue is null and credHolder.pin
        // is cleared.
        val pinValue = pinCred?.value
        // The field is written only when the value differs, so the debug line appears only on a
        // real change.
        if (credHolder.pin != pinValue) {
            credHolder.pin = pinValue
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}processCredentials: Set credHolder.pin=${if (pinValue != null) "****" else "null"} for ${Logging.toRefString(credHolder)}")
            }
        }
    }

    /**
     * Builds an unsaved, enabled Cred for one credential, tied to the holder and the holder's
     * account; the caller saves it. The credential type decides both where value is stored and
     * which template is attached.
     */
    internal fun createCredFromBadgeHubCredential(badgeHubCred: BadgeHubCredential, credHolder: CredHolder, credUid: String, cardPinTemplate: CredTemplate?, uniquePinTemplate: CredTemplate?): Cred {
        val cred = Cred()
        cred.uuid = credUid
        cred.credHolder = credHolder
        cred.account = credHolder.account
        cred.enabled = true
        
        // Map value -> CardPin: CARD_PIN template uses credNum (numeric card number), UNIQUE_PIN uses pin (PIN string)
        val isPinType = badgeHubCred.credentialtypename.isPinCredentialType()
        // A null or blank value leaves cred.cardPin unset.
        badgeHubCred.value?.let { value ->
            if (value.isNotBlank()) {
                val cardPin = CardPin()
                if (isPinType) {
                    // UNIQUE_PIN: value is the PIN string
                    cardPin.pin = value
                } else {
                    // CARD_PIN (default): value is the numeric card number
                    try {
                        // Example: '0012345' gives credNum 12345. 'A1B2' is logged, credNum stays
                        // null, and the CardPin is still attached.
                        cardPin.credNum = BigInteger(value)
                    } catch (e: NumberFormatException) {
                        logger.warn("${logPrefix}createCredFromBadgeHubCredential: Invalid card number: $value for ${Logging.toRefString(cred)}", e)
                    }
                }
                // facilitycode -> facilityCode
                badgeHubCred.facilitycode?.let { fc ->
                    if (fc.isNotBlank()) {
                        try {
                            // Example: '017' gives 17, while 'F7' or ' 7' throws
                            // NumberFormatException and the facility code stays unset.
                            cardPin.facilityCode = fc.toInt()
                        } catch (e: NumberFormatException) {
                            logger.warn("${logPrefix}createCredFromBadgeHubCredential: Invalid facility code: $fc for ${Logging.toRefString(cred)}", e)
                        }
                    }
                }
                cred.cardPin = cardPin
            }
        }
        
        // unzonedactivationdate -> effective (parse ISO datetime)
        parseBadgeHubDate(badgeHubCred.unzonedactivationdate)?.let {
            cred.effective = it
        }
        // unzonedexpirationdate -> expires (parse ISO datetime)
        parseBadgeHubDate(badgeHubCred.unzonedexpirationdate)?.let {
            cred.expires = it
        }
        
        // Ensure effective is before expires
        fixEffectiveExpiresIfNeeded(cred)
        
        // Let the cred name be set automatically
        cred.autoSetName = true
        
        // Set allowed priv types: door only.
        val allowedPrivTypes = PrivTypes()
        allowedPrivTypes.door = true
        cred.allowedPrivTypes = allowedPrivTypes
        
        // Set CredTemplate based on credential type from BadgeHub
        val credTemplate = if (isPinType) uniquePinTemplate else cardPinTemplate
        // When the template is missing, the Cred is created without one.
        // updateCredFromBadgeHubCredential assigns it on a later event once the template exists,
        // because a null tag never equals the desired tag.
        if (credTemplate != null) {
            cred.credTemplate = credTemplate
            // Set pinUnique from CredTemplate's CardPinTemplate when PIN value present
            if (cred.cardPin?.pin != null) {
                // pinUnique is copied only when a PIN string was stored, which happens only for
                // PIN-type values.
                credTemplate.cardPinTemplate?.pinUnique?.let { cred.cardPin?.pinUnique = it }
            }
        }
        
        logger.info("${logPrefix}createCredFromBadgeHubCredential: created ${Logging.toRefString(cred)} for credential uid=$credUid, for ${Logging.toRefString(credHolder)}")
        return cred
    }

    /**
     * Looks up a CredTemplate by tag, restricted to the given Account when one is provided.
     */
    internal fun lookupCredTemplate(session: Session, account: Account?, tag: String): CredTemplate? {
        // The unid!! throws NullPointerException for an account without a unid; the Long-style
        // unid is narrowed to Int for DbFacade.
        return if (account != null) {
            DbFacade.findCredTemplateByTagAndAccount(session, tag, account.unid!!.toInt())
        } else {
            DbFacade.findCredTemplateByTag(session, tag)
        }
    }

    /**
     * Updates a stored Cred in place. Unlike create, it never changes enabled, uuid, holder or
     * account, and a blank value leaves cardPin as it was. PIN and card fields are kept exclusive:
     * a PIN value clears credNum, and a card value clears pin and pinUnique.
     */
    internal fun updateCredFromBadgeHubCredential(cred: Cred, badgeHubCred: BadgeHubCredential, cardPinTemplate: CredTemplate?, uniquePinTemplate: CredTemplate?) {
        // Update CardPin data
        badgeHubCred.value?.let { value ->
            if (value.isNotBlank()) {
                // A Cred stored without a CardPin gets a new one here.
                val cardPin = cred.cardPin ?: CardPin().also { cred.cardPin = it }
                val isPinType = badgeHubCred.credentialtypename.isPinCredentialType()
                if (isPinType) {
                    // UNIQUE_PIN: value is the PIN string; credNum is vestigial/not needed
                    cardPin.pin = value
                    cardPin.credNum = null
                    // Set pinUnique from CredTemplate's CardPinTemplate
                    cred.credTemplate?.cardPinTemplate?.pinUnique?.let { cardPin.pinUnique = it }
                } else {
                    // CARD_PIN (default): value is the numeric card number; pin is vestigial/not needed
                    try {
                        // An invalid card number leaves the old credNum in place, but pin and
                        // pinUnique are still cleared below.
                        cardPin.credNum = BigInteger(value)
                    } catch (e: NumberFormatException) {
                        logger.warn("${logPrefix}updateCredFromBadgeHubCredential: Invalid card number: $value for ${Logging.toRefString(cred)}", e)
                    }
                    cardPin.pin = null
                    cardPin.pinUnique = null
                }
                badgeHubCred.facilitycode?.let { fc ->
                    if (fc.isNotBlank()) {
                        try {
                            cardPin.facilityCode = fc.toInt()
                        } catch (e: NumberFormatException) {
                            logger.warn("${logPrefix}updateCredFromBadgeHubCredential: Invalid facility code: $fc for ${Logging.toRefString(cred)}", e)
                        }
                    }
                }
            }
        }
        // Reconcile credTemplate if credentialtypename changed (e.g. UNIQUE_PIN <-> CARD_PIN)
        badgeHubCred.credentialtypename?.let { credTypeName ->
            if (credTypeName.isNotBlank()) {
                // A null or blank credentialtypename skips template reconciliation entirely. In
                // the value step above, the same null is treated as a card.
                val isPinType = credTypeName.isPinCredentialType()
                val desiredTemplate = if (isPinType) uniquePinTemplate else cardPinTemplate
                val desiredTag = if (isPinType) "UNIQUE_PIN" else "CARD_PIN"
                // The comparison is by tag. This step runs after the value update, so a pinUnique
                // set above from the old template is overwritten from the new one when the
                // template changes.
                if (desiredTemplate != null && cred.credTemplate?.tag != desiredTag) {
                    logger.info("${logPrefix}updateCredFromBadgeHubCredential: reconciling credTemplate tag=${cred.credTemplate?.tag} -> $desiredTag for ${Logging.toRefString(cred)} (credentialtypename=${credTypeName})")
                    cred.credTemplate = desiredTemplate
                    // If we have a PIN, set pinUnique from the new template
                    if (cred.cardPin?.pin != null) {
                        desiredTemplate.cardPinTemplate?.pinUnique?.let { cred.cardPin?.pinUnique = it }
                    }
                }
            }
        }
        // unzonedactivationdate -> effective
        parseBadgeHubDate(badgeHubCred.unzonedactivationdate)?.let {
            // A null or unparsable date keeps the stored value, so a date dropped from the event
            // is not cleared.
            cred.effective = it
        }
        // unzonedexpirationdate -> expires
        parseBadgeHubDate(badgeHubCred.unzonedexpirationdate)?.let {
            cred.expires = it
        }
        
        // Ensure effective is before expires
        fixEffectiveExpiresIfNeeded(cred)
        
        // Let the cred name be set automatically
        cred.autoSetName = true
    }

    /**
     * First tries a pattern with an explicit offset, then ISO_DATE_TIME with UTC as the fallback
     * zone. Example: '2023-01-15T00:00:00+05:00' parses in the first step to 19:00 UTC the day
     * before. '2023-01-15T00:00:00' has no offset, so it fails the first step and is read as
     * midnight UTC. '2023-01-15' has no time, so it fails both and returns null.
     */
    internal fun parseBadgeHubDate(dateString: String?): Date? {
        if (dateString.isNullOrBlank()) {
            return null
        }
        return try {
            // Try parsing with timezone offset (e.g., "2023-01-15T00:00:00+05:00")
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            dateFormat.parse(dateString)
        } catch (e: ParseException) {
            try {
                // Try parsing as ISO datetime via java.time; an unzoned value is read as UTC, as
                // BadgeHubAvroDecoder renders these fields
                val temporal = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC).parse(dateString)
                Date.from(Instant.from(temporal))
            } catch (e: Exception) {
                logger.warn("${logPrefix}parseBadgeHubDate: Failed to parse date: $dateString", e)
                null
            }
        }
    }

    private fun fixEffectiveExpiresIfNeeded(cred: Cred) {
        val effective = cred.effective
        val expires = cred.expires
        // Equal instants also trigger the fix. expires is never moved; only effective is pulled
        // back.
        if (effective != null && expires != null && effective.time >= expires.time) {
            // 60L * 60 * 1000 = 3,600,000 ms. The L keeps the arithmetic in Long.
            val adjustedEffective = Date(expires.time - 60L * 60 * 1000) // 1 hour before expires
            logger.warn("${logPrefix}fixEffectiveExpiresIfNeeded: ${Logging.toRefString(cred)} has effective ($effective) >= expires ($expires), setting effective to $adjustedEffective")
            cred.effective = adjustedEffective
        }
    }

    /**
     * Determines if a BadgeHub credentialtypename represents a PIN-type credential.
     * Only 'PIN' and 'PIN code' (trimmed, case-insensitive) map to the UNIQUE_PIN template;
     * all other values default to CARD_PIN.
     */
    private fun String?.isPinCredentialType(): Boolean {
        // Example: ' pin code ' normalizes to 'PIN CODE' and returns true, while 'PIN1', blank or
        // null return false.
        if (this.isNullOrBlank()) return false
        val normalized = this.trim().uppercase()
        return normalized == "PIN" || normalized == "PIN CODE"
    }

    /**
     * Processes the securitygroups array from a CloudEvent and creates/updates
     * DoorAccessPriv records for each security group.
     */
    private fun processSecurityGroups(session: Session, account: Account?, securitygroups: List<BadgeHubSecurityGroup>): List<DoorAccessPriv> {
        val doorAccessPrivs = mutableListOf<DoorAccessPriv>()
        val processedUids = mutableSetOf<String>()
        
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processSecurityGroups: Processing ${securitygroups.size} security groups")
        }
        
        for (badgeHubSecurityGroup in securitygroups) {
            val securityGroupUid = badgeHubSecurityGroup.uid
            val securityGroupName = badgeHubSecurityGroup.name
            
            if (securityGroupUid.isNullOrBlank()) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping security group with no uid")
                continue
            }
            
            // The uid is recorded before the name check, so a later entry with the same uid is
            // still skipped as a duplicate even if the first one had no name.
            if (processedUids.contains(securityGroupUid)) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping duplicate security group uid=$securityGroupUid name=$securityGroupName")
                continue
            }
            processedUids.add(securityGroupUid)
            
            if (securityGroupName.isNullOrBlank()) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping security group with no name, uid=$securityGroupUid")
                continue
            }
            
            // Find existing DoorAccessPriv by externalId only
            val query = if (account != null) {
                session.createQuery("FROM DoorAccessPriv dap WHERE dap.externalId = :externalId AND dap.account = :account")
                    .setParameter("externalId", securityGroupUid)
                    .setParameter("account", account)
            } else {
                logger.warn("${logPrefix}processSecurityGroups: account is null when looking up DoorAccessPriv externalId=$securityGroupUid")
                session.createQuery("FROM DoorAccessPriv dap WHERE dap.externalId = :externalId")
                    .setParameter("externalId", securityGroupUid)
            }
            val existingPrivs = query.list() as List<DoorAccessPriv>
            
            // When several privs share the externalId, only the first is used.
            if (existingPrivs.size > 1) {
                logger.warn("${logPrefix}processSecurityGroups: Found ${existingPrivs.size} DoorAccessPriv records with externalId=$securityGroupUid, expected 0 or 1")
            }
            
            val doorAccessPriv: DoorAccessPriv
            if (existingPrivs.isNotEmpty()) {
                val existingPriv = existingPrivs[0]
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processSecurityGroups: Found existing ${Logging.toRefString(existingPriv)} for security group externalId=$securityGroupUid")
                }
                // The stored name follows the group's current name; a save happens only when it
                // changed.
                if (existingPriv.name != securityGroupName) {
                    existingPriv.name = securityGroupName
                    session.saveOrUpdate(existingPriv)
                    logger.info("${logPrefix}processSecurityGroups: Updated DoorAccessPriv name to '$securityGroupName' for ${Logging.toRefString(existingPriv)}")
                }
                doorAccessPriv = existingPriv
            } else {
                // Fallback: look for existing DoorAccessPriv without externalId but matching name
                val nameQuery = if (account != null) {
                    session.createQuery("FROM DoorAccessPriv dap WHERE dap.name = :name AND dap.externalId IS NULL AND dap.account = :account")
                        .setParameter("name", securityGroupName)
                        .setParameter("account", account)
                } else {
                    session.createQuery("FROM DoorAccessPriv dap WHERE dap.name = :name AND dap.externalId IS NULL")
                        .setParameter("name", securityGroupName)
                }
                val privsByName = nameQuery.list() as List<DoorAccessPriv>
                
                if (privsByName.isNotEmpty()) {
                    // Found existing priv with matching name but no externalId -- reuse it
                    doorAccessPriv = privsByName[0]
                    // With externalId set, the next event finds this priv through the first query.
                    doorAccessPriv.externalId = securityGroupUid
                    session.saveOrUpdate(doorAccessPriv)
                    logger.info("${logPrefix}processSecurityGroups: Found existing ${Logging.toRefString(doorAccessPriv)} by name='$securityGroupName', set externalId=$securityGroupUid")
                } else {
                    doorAccessPriv = DoorAccessPriv()
                    doorAccessPriv.externalId = securityGroupUid
                    doorAccessPriv.name = securityGroupName
                    // New privs are enabled and belong to the given account, which may be null.
                    doorAccessPriv.enabled = true
                    doorAccessPriv.account = account
                    session.save(doorAccessPriv)
                    logger.info("${logPrefix}processSecurityGroups: Created new ${Logging.toRefString(doorAccessPriv)} with externalId=$securityGroupUid name='$securityGroupName' account=${account?.unid}")
                }
            }
            
            doorAccessPrivs.add(doorAccessPriv)
        }
        
        return doorAccessPrivs
    }

    /**
     * Downloads photo from photourl and stores it in CredHolderPhoto.
     * If photohash matches existing photo's md5sum, skips the download.
     */
    private fun processPhoto(session: Session, account: Account?, credHolder: CredHolder, photourl: String?, photohash: String?) {
        if (photourl.isNullOrBlank()) {
            // No photo URL - check if we need to remove existing photo
            if (credHolder.photo != null) {
                logger.info("${logPrefix}processPhoto: Removing photo for ${Logging.toRefString(credHolder)} (photourl is null/blank)")
                val existingPhoto = credHolder.photo
                // The reference is cleared before the row is deleted, so the holder no longer
                // points at a deleted photo.
                credHolder.photo = null
                session.delete(existingPhoto)
            }
            return
        }
        
        // Check if photo hash matches existing photo
        if (credHolder.photo != null && photohash != null) {
            val existingMd5 = credHolder.photo?.image?.md5sum
            if (existingMd5 == photohash) {
                logger.info("${logPrefix}processPhoto: Photo hash unchanged for ${Logging.toRefString(credHolder)}, skipping download")
                return
            }
        }
        
        try {
            logger.info("${logPrefix}processPhoto: Downloading photo from $photourl for ${Logging.toRefString(credHolder)}")
            val photoBytes = downloadPhoto(photourl)
            
            // An empty body is treated like a failed download and keeps the current photo.
            if (photoBytes == null || photoBytes.isEmpty()) {
                logger.warn("${logPrefix}processPhoto: Downloaded photo is empty from $photourl for ${Logging.toRefString(credHolder)}")
                return
            }
            
            // Detect image format and dimensions
            val imageFormat = detectImageFormat(photourl, photoBytes)
            if (imageFormat == null) {
                logger.warn("${logPrefix}processPhoto: Could not detect image format from $photourl for ${Logging.toRefString(credHolder)}")
                return
            }
            
            val dimensions = detectImageDimensions(photoBytes)
            // Bytes that ImageIO cannot decode are still stored, with width and height 0.
            val width = dimensions?.first ?: 0
            val height = dimensions?.second ?: 0
            
            // Calculate MD5 hash
            val md5sum = calculateMd5(photoBytes)
            
            // Create or update CredHolderPhoto
            val photo = credHolder.photo ?: CredHolderPhoto()
            photo.credHolder = credHolder
            photo.account = account
            // The photo uses the holder's uuid as its own.
            photo.uuid = credHolder.uuid
            
            // Create or update Image
            val image = photo.image ?: Image()
            image.imageFormat = imageFormat
            image.width = width
            image.height = height
            image.bytes = photoBytes
            image.bytesLen = photoBytes.size
            image.md5sum = md5sum
            
            photo.image = image
            photo.account = account
            
            // credHolder.photo still holds the old value here, so null means a new photo that must
            // be saved. An existing photo is updated in place without an explicit save call.
            if (credHolder.photo == null) {
                session.save(photo)
                credHolder.photo = photo
                logger.info("${logPrefix}processPhoto: Created new ${Logging.toRefString(photo)} for ${Logging.toRefString(credHolder)}, size=${photoBytes.size} bytes, format=$imageFormat, ${width}x${height}")
            } else {
                logger.info("${logPrefix}processPhoto: Updated ${Logging.toRefString(photo)} for ${Logging.toRefString(credHolder)}, size=${photoBytes.size} bytes, format=$imageFormat, ${width}x${height}")
            }
        } catch (e: Exception) {
            logger.error("${logPrefix}processPhoto: Error downloading/processing photo from $photourl for ${Logging.toRefString(credHolder)}: ${e.message}", e)
        }
    }

    /**
     * Downloads a photo from the given URL using plain HttpURLConnection.
     */
    private fun downloadPhoto(photourl: String): ByteArray? {
        // Returns the whole body for a 200 response and the raw contents for a file: URL. Any
        // other status, and any exception, gives null.
        return try {
            val url = URL(photourl)
            
            // Handle file:// URLs specially
            if (photourl.startsWith("file:")) {
                // file: URLs are read directly, with no status check.
                return url.openStream().use { it.readBytes() }
            }
            
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both the connect timeout and the read timeout are 10,000 ms.
            connection.connectTimeout = 10000  // 10 seconds
            connection.readTimeout = 10000     // 10 seconds
            
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { inputStream ->
                    inputStream.readBytes()
                }
            } else {
                logger.warn("${logPrefix}downloadPhoto: HTTP $responseCode when downloading $photourl")
                null
            }
        } catch (e: Exception) {
            logger.error("${logPrefix}downloadPhoto: Error downloading from $photourl: ${e.message}", e)
            null
        }
    }

    private fun calculateMd5(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(bytes)
        // Each byte becomes two lowercase hex digits (0x0a becomes '0a'), so the 16-byte MD5
        // becomes 32 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Detect image format from URL extension or magic bytes.
     */
    private fun detectImageFormat(photourl: String, photoBytes: ByteArray): ImageFormat? {
        // Try to detect from URL extension first
        val urlLower = photourl.lowercase()
        // The URL suffix wins over the bytes, so a URL ending in '.png' that serves JPEG data is
        // labeled PNG. 'photo.jpg?x=1' does not match any suffix and falls through to the byte
        // checks.
        when {
            urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") -> return ImageFormat.JPEG
            urlLower.endsWith(".png") -> return ImageFormat.PNG
            urlLower.endsWith(".gif") -> return ImageFormat.GIF
            urlLower.endsWith(".bmp") -> return ImageFormat.BMP
            urlLower.endsWith(".tiff") || urlLower.endsWith(".tif") -> return ImageFormat.TIFF
        }
        
        // Try to detect from magic bytes
        if (photoBytes.size >= 2) {
            // The JPEG and BMP checks read only the first two bytes, while PNG and GIF need at
            // least four and three. Anything unrecognized, including TIFF content, falls back to
            // JPEG, so this method never returns null.
            when {
                photoBytes[0] == 0xFF.toByte() && photoBytes[1] == 0xD8.toByte() -> return ImageFormat.JPEG
                photoBytes.size >= 4 && photoBytes[0] == 0x89.toByte() && photoBytes[1] == 0x50.toByte() && photoBytes[2] == 0x4E.toByte() && photoBytes[3] == 0x47.toByte() -> return ImageFormat.PNG
                photoBytes.size >= 3 && photoBytes[0] == 0x47.toByte() && photoBytes[1] == 0x49.toByte() && photoBytes[2] == 0x46.toByte() -> return ImageFormat.GIF
                photoBytes[0] == 0x42.toByte() && photoBytes[1] == 0x4D.toByte() -> return ImageFormat.BMP
            }
        }
        
        // Default to JPEG if we can't detect
        logger.warn("${logPrefix}detectImageFormat: Unable to detect format from URL or magic bytes, defaulting to JPEG")
        return ImageFormat.JPEG
    }

    /**
     * Detect image dimensions using ImageIO.
     */
    private fun detectImageDimensions(photoBytes: ByteArray): Pair<Int, Int>? {
        // ImageIO returns null when no installed reader accepts the bytes. Both that case and an
        // exception give null, which processPhoto stores as 0x0.
        return try {
            val image = ImageIO.read(ByteArrayInputStream(photoBytes))
            if (image != null) {
                Pair(image.width, image.height)
            } else {
                null
            }
        } catch (e: Exception) {
            logger.warn("${logPrefix}detectImageDimensions: Error detecting dimensions: ${e.message}")
            null
        }
    }

    /**
     * Handles deleting a CredHolder when the entity is inactive or deleted.
     * Uses entity.uid to find the CredHolder by uuid.
     * NOTE: a uuid match may belong to a DIFFERENT account than the webhook targets (uuid is
     * globally unique). In that case we skip rather than deleting another account's CredHolder.
     */
    private fun handleCredHolderDeletionFromEntity(session: Session, account: Account?, entity: BadgeHubEntity) {
        val uniqueIdentifier = entity.uid

        // Find CredHolder by uuid == entity.uid
        val existingCredHolders = session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uniqueIdentifier")
            .setParameter("uniqueIdentifier", uniqueIdentifier)
            .list() as MutableList<CredHolder>

        if (existingCredHolders.isNotEmpty()) {
            val credHolder = existingCredHolders[0]

            val existingAccountUnid = credHolder.account?.unid
            val targetAccountUnid = account?.unid
            // This uses the same two-sided rule as the upsert path: if either account is unknown,
            // the holder is deleted.
            if (existingAccountUnid != null && targetAccountUnid != null && existingAccountUnid != targetAccountUnid) {
                logger.warn("${logPrefix}handleCredHolderDeletionFromEntity: skipping delete of entity.uid=$uniqueIdentifier -- ${Logging.toRefString(credHolder)} belongs to account unid=$existingAccountUnid but this webhook targets account unid=$targetAccountUnid")
                return
            }

            logger.info("${logPrefix}handleCredHolderDeletionFromEntity: Deleting ${Logging.toRefString(credHolder)} for entity.uid=$uniqueIdentifier")
            // Only the holder is passed to session.delete; any effect on its Creds, bindings and
            // photo comes from the mapping, not from this code.
            session.delete(credHolder)
            logger.info("${logPrefix}handleCredHolderDeletionFromEntity: Successfully deleted ${Logging.toRefString(credHolder)}")
        } else {
            // A delete for an unknown uid is only logged, so repeated delete events have no
            // further effect.
            logger.warn("${logPrefix}handleCredHolderDeletionFromEntity: No CredHolder found with entity.uid=$uniqueIdentifier to delete")
        }
    }
}
