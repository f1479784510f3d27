/*
 * Serializes to a JSON object whose single validationResponse key is non-null.
 */
package z9.drivers.badgehub.om

import com.google.gson.annotations.SerializedName

data class SubscriptionValidationResponse(@SerializedName("validationResponse") val validationResponse: String)
