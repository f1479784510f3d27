// Stands in for the host server's devices, mapped for Hibernate (one table, Controller a kind of Dev).
package z9.om.dev

import jakarta.persistence.Embeddable
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.ManyToOne
import z9.om.Account
import z9.om.DbObject
import z9.om.Node
import z9.om.api.DevCreationTemplateType

enum class DevPlatform { BADGEHUB }

enum class DevType { IO_CONTROLLER }

enum class DevMod { IO_CONTROLLER_BADGEHUB_INTEGRATION }

@Embeddable
class DevConfig {
    @Enumerated(EnumType.STRING)
    var devCreationTemplateType: DevCreationTemplateType? = null
}

@Entity
class Dev : DbObject() {
    var name: String? = null
    var externalId: String? = null
    @ManyToOne
    var account: Account? = null
    @Enumerated(EnumType.STRING)
    var devPlatform: DevPlatform? = null
    @Enumerated(EnumType.STRING)
    var devType: DevType? = null
    @Enumerated(EnumType.STRING)
    var devMod: DevMod? = null
    var enabled: Boolean? = null
    @ManyToOne
    var physicalParent: Dev? = null
    @ManyToOne
    var node: Node? = null
    @Embedded
    var devConfig: DevConfig? = DevConfig()
    var language: String? = null
}
