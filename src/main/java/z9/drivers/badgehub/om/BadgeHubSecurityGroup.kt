/*
 * Holds a security group's uid and name, both nullable, as Gson reads them.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class BadgeHubSecurityGroup(
        @SerializedName("uid") val uid: String?,
        @SerializedName("name") val name: String?
)
