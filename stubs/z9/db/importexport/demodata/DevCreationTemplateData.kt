// Stands in for the host server's device-creation templates.
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev

abstract class DevCreationTemplateData(
    val nodeId: Long?,
    val language: String?,
    val devCreationTemplateParams: DevCreationTemplateParams?
) {
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}

interface DevCreationTemplateDataFactory {
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    fun createTemplateData(
        nodeId: Long,
        language: String,
        devCreationTemplateParams: DevCreationTemplateParams,
        dataLayouts: List<DataLayout>
    ): DevCreationTemplateData
}

/** The devices a template made; the caller saves them. */
class DevCreationTemplateDataResult(val devs: List<Dev>)

class DevNamer(private val session: Session) {
    /** Names a device after its platform and type, e.g. "BADGEHUB IO_CONTROLLER". */
    fun setSimpleName(dev: Dev) {
        dev.name = listOfNotNull(dev.devPlatform, dev.devType).joinToString(" ")
    }
}
