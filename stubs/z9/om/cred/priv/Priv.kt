// Stands in for the host server's privileges, mapped for Hibernate (one table for every kind).
package z9.om.cred.priv

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.ManyToOne
import z9.om.Account
import z9.om.DbObject

enum class PrivType { DOOR }

@Entity
class Priv : DbObject() {
    @Enumerated(EnumType.STRING)
    var privType: PrivType? = null
    var tag: String? = null
}

@Entity
class DoorAccessPriv : Priv() {
    var name: String? = null
    var externalId: String? = null
    var enabled: Boolean? = null
    @ManyToOne
    var account: Account? = null

    init {
        privType = PrivType.DOOR
    }
}
