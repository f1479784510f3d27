/*
 * Holds one address record that Gson maps to and from JSON, binding each property to the lowercase
 * key named in its annotation.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

/**
 * Only typeuid is declared non-null; each other field is nullable and stays null when its key is
 * absent.
 */
data class BadgeHubAddress(
    @SerializedName("typeuid")
    val typeuid: String,
    @SerializedName("typename")
    val typename: String?,
    @SerializedName("line1")
    val line1: String?,
    @SerializedName("line2")
    val line2: String?,
    @SerializedName("line3")
    val line3: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("zipcode")
    val zipcode: String?,
    @SerializedName("country")
    val country: String?
)
