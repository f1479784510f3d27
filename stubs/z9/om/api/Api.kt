// Stands in for the host server's device-creation API types.
package z9.om.api

import org.hibernate.Session
import z9.om.dev.Dev
import z9.om.dev.types.Controller

enum class DevCreationTemplateType { IO_CONTROLLER_BADGEHUB_INTEGRATION }

class DevCreationTemplateParams(val type: DevCreationTemplateType) {
    var name: String? = null
    var password: String? = null

    /** Sets the values the caller gave on the new device; the session is there for lookups. */
    fun applyTo(dev: Dev, session: Session) {
        dev.name = name
        (dev as? Controller)?.controllerConfig?.password = password
    }
}
