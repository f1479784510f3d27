/*
 * Holds one entity record read from BadgeHub JSON, with each property bound to its lowercase JSON
 * key through SerializedName. Nullable properties may be absent from the payload; addresses,
 * phones and emails nest as lists of their own model types, and detailschild is a free
 * string-to-string map.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by reflection rather than through the constructor, so a key missing
 * from the JSON leaves even a non-null property null instead of failing.
 */
data class BadgeHubEntity(
    @SerializedName("uid") val uid: String,
    @SerializedName("entityclassuid") val entityclassuid: String,
    @SerializedName("entityclassname") val entityclassname: String,
    @SerializedName("category") val category: String,
    @SerializedName("prefix") val prefix: String?, // optional
    @SerializedName("name") val name: String?, // optional
    @SerializedName("firstname") val firstname: String?, // optional
    @SerializedName("middlename") val middlename: String?, // optional
    @SerializedName("lastname") val lastname: String?, //optional
    @SerializedName("idnumber") val idnumber: String,
    @SerializedName("department") val department: String?, //optional
    @SerializedName("birthdate") val birthdate: String?, // optional
    @SerializedName("suffix") val suffix: String?, //optional
    @SerializedName("activestatus") val activestatus: Boolean,
    @SerializedName("photourl") val photourl: String?, //optional
    @SerializedName("photohash") val photohash: String?, //optional
    @SerializedName("detailschild") val detailschild: Map<String,String>?, //optional
    @SerializedName("addresslist") val addresslist: List<BadgeHubAddress>?, //optional
    @SerializedName("phonelist") val phonelist: List<BadgeHubPhone>?, //optional
    @SerializedName("emaillist") val emaillist: List<BadgeHubEmail>? //optional
)
