/*
 * Maps an incoming event envelope, shaped like a CloudEvents JSON event, onto Kotlin properties
 * through Gson's SerializedName keys. Only id, type, source and specversion are declared non-null;
 * the rest, including the extra timezone, localtime, accountuid and events keys, may be absent.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

/**
 * The payload arrives either as structured data or as a base64 string under data_base64.
 */
data class BadgeHubUser(
        @SerializedName("id") val id: String,
        @SerializedName("type") val type: String,
        @SerializedName("source") val source: String,
        @SerializedName("specversion") val specversion: String,
        @SerializedName("datacontenttype") val datacontenttype: String?,
        @SerializedName("time") val time: String?,
        @SerializedName("subject") val subject: String?,
        @SerializedName("dataschema") val dataschema: String?,
        @SerializedName("traceparent") val traceparent: String?,
        @SerializedName("timezone") val timezone: String?,
        @SerializedName("localtime") val localtime: String?,
        @SerializedName("accountuid") val accountuid: String?,
        @SerializedName("events") val events: String?,
        @SerializedName("data") val data: BadgeHubEventData?,
        @SerializedName("data_base64") val dataBase64:String?
)
