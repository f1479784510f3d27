// Stands in for the host server's street address.
package z9.om.loc

import jakarta.persistence.Embeddable

@Embeddable
class StreetAddr(
    var line1: String?,
    var line2: String?,
    var city: String?,
    var state: String?,
    var zip: String?,
    var country: String?
)
