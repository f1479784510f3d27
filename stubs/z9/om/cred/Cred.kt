// Stands in for the host server's credentials and credential templates, mapped for Hibernate.
package z9.om.cred

import jakarta.persistence.Embeddable
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.ManyToOne
import java.math.BigInteger
import java.util.Date
import org.hibernate.annotations.OnDelete
import org.hibernate.annotations.OnDeleteAction
import z9.om.Account
import z9.om.DbObject
import z9.om.credholder.CredHolder

@Embeddable
class PrivTypes {
    var door: Boolean? = null
}

@Embeddable
class CardPin {
    var pin: String? = null
    var credNum: BigInteger? = null
    var facilityCode: Int? = null
    var pinUnique: Boolean? = null
}

@Embeddable
class CardPinTemplate {
    var pinUnique: Boolean? = null
}

@Entity
class CredTemplate : DbObject() {
    var tag: String? = null
    @ManyToOne
    var account: Account? = null
    @Embedded
    var cardPinTemplate: CardPinTemplate? = null
}

@Entity
class Cred : DbObject() {
    var uuid: String? = null
    // The database drops a person's creds with the person.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    var credHolder: CredHolder? = null
    @ManyToOne
    var account: Account? = null
    var enabled: Boolean? = null
    @Embedded
    var cardPin: CardPin? = null
    var effective: Date? = null
    var expires: Date? = null
    var autoSetName: Boolean? = null
    @Embedded
    var allowedPrivTypes: PrivTypes? = null
    @ManyToOne
    var credTemplate: CredTemplate? = null
}
