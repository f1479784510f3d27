// Stands in for the host server's daemon state: its settings, its drivers and its database.
package z9.daemon

import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import z9.config.BadgeHubCallbackPublisherConfig
import z9.drivers.DriverBase
import z9.om.Account
import z9.om.Node
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoto
import z9.om.credholder.CredHolderPrivBinding
import z9.om.dev.Dev
import z9.om.dev.types.Controller

class DaemonConfig(
    var jdbcUrl: String = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1",
    var badgeHubCallbackPublisherConfig: BadgeHubCallbackPublisherConfig? = null
)

class DriverContainer(val driver: DriverBase)

class DriverContainers {
    val all = mutableListOf<DriverContainer>()

    fun add(driver: DriverBase) {
        all.add(DriverContainer(driver))
    }

    fun find(cls: Class<*>): DriverContainer? = all.find { cls.isInstance(it.driver) }
}

class Z9DaemonGlobals(val daemonConfig: DaemonConfig) {
    val driverContainers = DriverContainers()

    /** Opened with the daemon; Hibernate makes or updates the schema. */
    val sessionFactory: SessionFactory = run {
        val configuration = Configuration()
            .setProperty("hibernate.connection.url", daemonConfig.jdbcUrl)
            .setProperty("hibernate.hbm2ddl.auto", "update")
        listOf(
            Account::class.java, Node::class.java, Dev::class.java, Controller::class.java,
            CredHolder::class.java, CredHolderPhone::class.java, CredHolderPhoto::class.java,
            CredHolderPrivBinding::class.java, Priv::class.java, DoorAccessPriv::class.java,
            Cred::class.java, CredTemplate::class.java
        ).forEach { configuration.addAnnotatedClass(it) }
        configuration.buildSessionFactory()
    }
}
