/*
 * Holds one credential record that Gson maps to and from JSON by the keys named in its
 * annotations; every field is a nullable string.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

/**
 * The activation and expiration dates stay as unparsed strings, so any code that compares them
 * must parse them first.
 */
data class BadgeHubCredential(
    @SerializedName("uid")
    val uid: String?,
    @SerializedName("credentialuid")
    val credentialuid: String?,
    @SerializedName("credentialname")
    val credentialname: String?,
    @SerializedName("credentialtypename")
    val credentialtypename: String?,
    @SerializedName("credentialtypeuid")
    val credentialtypeuid: String?,
    @SerializedName("value")
    val value: String?,
    @SerializedName("facilitycode")
    val facilitycode: String?,
    @SerializedName("unzonedactivationdate")
    val unzonedactivationdate: String?,
    @SerializedName("unzonedexpirationdate")
    val unzonedexpirationdate: String?
)
