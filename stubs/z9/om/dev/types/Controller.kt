// Stands in for the host server's controller device.
package z9.om.dev.types

import jakarta.persistence.Embeddable
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import z9.om.dev.Dev
import z9.om.dev.DevType

@Embeddable
class ControllerConfig {
    var password: String? = null
}

@Entity
class Controller : Dev() {
    @Embedded
    var controllerConfig: ControllerConfig? = ControllerConfig()

    init {
        devType = DevType.IO_CONTROLLER
    }
}
