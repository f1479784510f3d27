/*
 * Holds one email entry that Gson binds to the typeuid, typename and email keys; only typeuid is
 * non-null.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class BadgeHubEmail(
    @SerializedName("typeuid")
    val typeuid: String,
    @SerializedName("typename")
    val typename: String?,
    @SerializedName("email")
    val email: String?
)
