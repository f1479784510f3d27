/*
 * Models one BadgeHub event payload: its uid, the event names, the affected entity, and optional
 * credential and security group lists.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class BadgeHubEventData(
    @SerializedName("uid") val uid: String,
    @SerializedName("events") val events : List<String>,
    @SerializedName("entity") val entity: BadgeHubEntity,
    @SerializedName("credentials") val credentials: List<BadgeHubCredential>?,// optional
    @SerializedName("securitygroups") val securitygroups: List<BadgeHubSecurityGroup>?, // optional
)
