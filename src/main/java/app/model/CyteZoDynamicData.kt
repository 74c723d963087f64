/*
 * Holds an integration id and a JSON payload, and makes them Parcelable by writing both as
 * strings. Equality and hash code use only the id, so two instances with different payloads
 * compare equal and collide in sets or map keys.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Dynamic data for an integration: its id and a JSON payload.
 */
data class CyteZoDynamicData(
    val dynamicIntegrationId: String,
    val data: JSONObject,
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; a null id becomes an empty string
     * and a null payload becomes an empty JSON object.
     */
    constructor(parcel: Parcel) : this(
        dynamicIntegrationId = parcel.readString().orEmpty(),
        data = JSONObject(parcel.readString() ?: "{}"),
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dynamicIntegrationId)
        // The JSONObject is written as its JSON text, which the parcel constructor parses back.
        parcel.writeString(data.toString())
    }

    /** Equality only on [dynamicIntegrationId]. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CyteZoDynamicData) return false
        return dynamicIntegrationId == other.dynamicIntegrationId
    }

    override fun hashCode(): Int {
        return dynamicIntegrationId.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CyteZoDynamicData> =
            object : Parcelable.Creator<CyteZoDynamicData> {
                override fun createFromParcel(parcel: Parcel): CyteZoDynamicData = CyteZoDynamicData(parcel)

                override fun newArray(size: Int): Array<CyteZoDynamicData?> = arrayOfNulls(size)
            }
    }
}
