// Stands in for the host server's part in making a device from a platform's template: it loads the
// platform holder by name, as the host does, and runs the BadgeHub controller template.
package z9.platform

import com.google.gson.Gson
import java.io.File
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev

object ControllerTemplateExample {
    private const val HOLDER_CLASS = "z9.platform.badgehub.BadgeHubDevPlatformInfoHolder"

    /**
     * Makes a BadgeHub integration controller named [name] with the client secret [password] under
     * the database's first node and top-level device, in one transaction; saves what the template
     * returns.
     */
    @JvmStatic
    fun createController(daemonGlobals: Z9DaemonGlobals, name: String, password: String): DevCreationTemplateDataResult {
        val type = DevCreationTemplateType.IO_CONTROLLER_BADGEHUB_INTEGRATION
        val holder = Class.forName(HOLDER_CLASS).getDeclaredConstructor().newInstance() as DevPlatformInfoHolder
        val factoryClass = holder.getInstance().getFactoryClass(type) ?: error("no factory for $type")
        val factory: DevCreationTemplateDataFactory = factoryClass.getDeclaredConstructor().newInstance()
        val params = factory.createDevCreationTemplateParams(type)
        params.name = name
        params.password = password
        val session = daemonGlobals.sessionFactory.openSession()
        try {
            val transaction = session.beginTransaction()
            try {
                val node = session.createQuery("FROM Node n ORDER BY n.unid", Node::class.java).setMaxResults(1).uniqueResult()
                    ?: Node().also { session.persist(it) }
                val parentDev = session.createQuery("FROM Dev d WHERE d.physicalParent IS NULL ORDER BY d.unid", Dev::class.java)
                    .setMaxResults(1).uniqueResult() ?: Dev().apply { this.name = "Site"; this.node = node }.also { session.persist(it) }
                val account = parentDev.account ?: session.createQuery("FROM Account a ORDER BY a.unid", Account::class.java)
                    .setMaxResults(1).uniqueResult()
                val templateData = factory.createTemplateData(node.unid!!, "en", params, emptyList())
                val result = templateData.generateData(session, node, parentDev, account)
                result.devs.forEach { session.persist(it) }
                transaction.commit()
                return result
            } catch (e: Exception) {
                transaction.rollback()
                throw e
            }
        } finally {
            session.close()
        }
    }

    /** Arguments: name, client secret, and optionally the daemon settings file for the database. */
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2) { "usage: NAME CLIENT_SECRET [SETTINGS_FILE]" }
        val settingsFile = File(args.getOrElse(2) { "daemon-settings.json" })
        val daemonGlobals = Z9DaemonGlobals(Gson().fromJson(settingsFile.readText(), DaemonConfig::class.java))
        try {
            val result = createController(daemonGlobals, args[0], args[1])
            result.devs.forEach { println("created ${it.javaClass.simpleName} unid=${it.unid} name=${it.name} externalId=${it.externalId}") }
        } catch (e: Exception) {
            println("refused: ${e}")
        } finally {
            daemonGlobals.sessionFactory.close()
        }
    }
}
