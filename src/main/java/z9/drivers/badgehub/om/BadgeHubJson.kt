/*
 * Gives one place to create the Gson used for BadgeHub models.
 */
package z9.drivers.badgehub.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object BadgeHubJson{

    fun buildGson(): Gson{
        return GsonBuilder()
            .create()
    }


}
