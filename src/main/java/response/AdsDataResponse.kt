/*
 * Parses the ads array of a JSON object into CustomAdItem entries. A missing array gives a list of
 * size zero, so the generator and its non-null assertion never run.
 */
package response

import android.os.Parcelable
import com.calbedex.android_sdk.network.model.CustomAdItem
import org.json.JSONObject

/**
 * The ads for a widget; each item is a CustomAdItem, so the list can go into a bundle as is.
 */
class AdsDataResponse(val ads: List<Parcelable>) {
    companion object {
        fun fromJson(json: JSONObject): AdsDataResponse {
            val ads = json.optJSONArray("ads")
            return AdsDataResponse(List(ads?.length() ?: 0) { CustomAdItem.fromJson(ads!!.getJSONObject(it)) })
        }
    }
}
