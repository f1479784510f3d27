/*
 * Models one entry of an entity's phonelist; only typeuid is non-null, while type name, number,
 * extension and country code may be absent.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class BadgeHubPhone(
    @SerializedName("typeuid") val typeuid: String,
    @SerializedName("typename") val typename: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("extension") val extension: String?,
    @SerializedName("countrycode") val countrycode: String?)
