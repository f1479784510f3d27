/*
 * Holds two nullable strings read from the validationCode and validationUrl JSON keys.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class SubscriptionValidationEventData (
        @SerializedName("validationCode") val validationCode:String?,
        @SerializedName("validationUrl") val validationUrl:String?
)
