// Stands in for the host server's database layer: sessions from the daemon's one SessionFactory,
// and the look-ups the integration calls.
package z9.db

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.om.cred.CredTemplate
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType

/** A change the daemon tells its drivers about; the integration ignores them. */
class DbChange

class DbFacade(private val logger: Logger, private val daemonGlobals: Z9DaemonGlobals) {
    fun openSession(): Session = daemonGlobals.sessionFactory.openSession()

    companion object {
        @JvmStatic
        fun closeSession(logger: Logger, session: Session) {
            try {
                session.close()
            } catch (e: Exception) {
                logger.warn("closeSession: ${e}", e)
            }
        }

        @JvmStatic
        fun findDevByExternalId(session: Session, externalId: String, devPlatform: DevPlatform, devType: DevType): Dev? =
            session.createQuery(
                "FROM Dev d WHERE d.externalId = :externalId AND d.devPlatform = :devPlatform AND d.devType = :devType",
                Dev::class.java
            )
                .setParameter("externalId", externalId)
                .setParameter("devPlatform", devPlatform)
                .setParameter("devType", devType)
                .list().firstOrNull()

        @JvmStatic
        fun getLanguage(dev: Dev): String? = dev.language

        @JvmStatic
        fun findCredTemplateByTagAndAccount(session: Session, tag: String, accountUnid: Int): CredTemplate? =
            session.createQuery("FROM CredTemplate ct WHERE ct.tag = :tag AND ct.account.unid = :accountUnid", CredTemplate::class.java)
                .setParameter("tag", tag)
                .setParameter("accountUnid", accountUnid.toLong())
                .list().firstOrNull()

        @JvmStatic
        fun findCredTemplateByTag(session: Session, tag: String): CredTemplate? =
            session.createQuery("FROM CredTemplate ct WHERE ct.tag = :tag", CredTemplate::class.java)
                .setParameter("tag", tag)
                .list().firstOrNull()
    }
}

object UniqueNameHelper {
    /** Appends " (2)", " (3)", ... until no other device has the name. */
    @JvmStatic
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val base = dev.name ?: return
        var name = base
        var n = 1
        while (session.createQuery("SELECT count(d) FROM Dev d WHERE d.name = :name AND d.unid <> :unid", Long::class.javaObjectType)
                .setParameter("name", name).setParameter("unid", dev.unid ?: -1L).singleResult > 0) {
            name = "$base (${++n})"
        }
        dev.name = name
    }
}
