/*
 * Wraps one item's JSONObject so it can cross a Parcel as JSON text and be parsed back into a new
 * object on the other side.
 */
package com.calbedex.android_sdk.network.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * One story (or ad) item as the backend sends it, with camelCase keys. It is parcelled as its
 * JSON text.
 */
class CustomAdItem(val json: JSONObject) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(json.toString())
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * Keeps the given object itself, so later changes to that object show in the item.
         */
        fun fromJson(json: JSONObject): CustomAdItem = CustomAdItem(json)

        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomAdItem> {
            override fun createFromParcel(source: Parcel): CustomAdItem = CustomAdItem(JSONObject(source.readString()!!))

            override fun newArray(size: Int): Array<CustomAdItem?> = arrayOfNulls(size)
        }
    }
}
