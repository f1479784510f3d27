// Stands in for the host server's people (cred holders) and what hangs on them, mapped for Hibernate.
package z9.om.credholder

import jakarta.persistence.CascadeType
import jakarta.persistence.ElementCollection
import jakarta.persistence.Embeddable
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import java.util.Date
import org.hibernate.annotations.OnDelete
import org.hibernate.annotations.OnDeleteAction
import z9.om.Account
import z9.om.DbObject
import z9.om.Image
import z9.om.cred.PrivTypes
import z9.om.cred.priv.Priv
import z9.om.loc.StreetAddr

enum class CredHolderEmailType { HOME, WORK, OTHER }

enum class CredHolderPhoneType { MOBILE, HOME, WORK, OTHER }

enum class CredHolderStreetAddrType { HOME, WORK, OTHER }

@Embeddable
class AppAccessModifiers {
    var twoFactorRequired: Boolean? = null
}

@Embeddable
class CredHolderEmail(
    @Enumerated(EnumType.STRING) var type: CredHolderEmailType?,
    var email: String?
)

@Embeddable
class CredHolderStreetAddr(
    @Enumerated(EnumType.STRING) var type: CredHolderStreetAddrType?,
    @Embedded var streetAddr: StreetAddr?
)

@Entity
class CredHolderPhone(
    @Enumerated(EnumType.STRING) var type: CredHolderPhoneType?,
    var num: String?
) : DbObject() {
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    var credHolder: CredHolder? = null
}

@Entity
class CredHolderPrivBinding : DbObject() {
    @ManyToOne
    var priv: Priv? = null
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    var credHolder: CredHolder? = null
}

@Entity
class CredHolderPhoto : DbObject() {
    @OneToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    var credHolder: CredHolder? = null
    @ManyToOne
    var account: Account? = null
    var uuid: String? = null
    @Embedded
    var image: Image? = null
}

@Entity
class CredHolder : DbObject() {
    var uuid: String? = null
    @ManyToOne
    var account: Account? = null
    var effective: Date? = null
    var language: String? = null
    var enabled: Boolean? = null
    var first: String? = null
    var middle: String? = null
    var last: String? = null
    var title: String? = null
    var autoSetName: Boolean? = null
    var idNum: String? = null
    var comments: String? = null
    var birthDate: java.sql.Date? = null
    var pin: String? = null
    @Embedded
    var allowedPrivTypes: PrivTypes? = null
    @Embedded
    var appAccessModifiers: AppAccessModifiers? = null
    @ElementCollection
    var emails: MutableList<CredHolderEmail>? = mutableListOf()
    @OneToMany(mappedBy = "credHolder", cascade = [CascadeType.ALL], orphanRemoval = true)
    var phones: MutableList<CredHolderPhone>? = mutableListOf()
    @ElementCollection
    var streetAddrs: MutableList<CredHolderStreetAddr>? = mutableListOf()
    @OneToMany(mappedBy = "credHolder", cascade = [CascadeType.ALL], orphanRemoval = true)
    var privBindings: MutableList<CredHolderPrivBinding> = mutableListOf()
    @OneToOne(mappedBy = "credHolder", cascade = [CascadeType.ALL], orphanRemoval = true)
    var photo: CredHolderPhoto? = null
}
