/*
 * Keeps a host-supplied ad as plain fields and parcels them one by one. toStory does not build a
 * Story directly. It writes the ad as backend-style item JSON, wraps it in CustomAdItem and runs
 * it through StoriesMapper, so the ad becomes a StoryEntity the same way a fetched story does.
 */
package com.calbedex.android_sdk.db.relation

import android.os.Parcel
import android.os.Parcelable
import app.content.Story
import app.model.ItemKind
import app.model.MediaKind
import com.calbedex.android_sdk.network.model.CustomAdItem
import mapper.StoriesMapper
import org.json.JSONObject

/**
 * An ad the host app supplies itself; it travels to the viewer in the story bundle.
 */
internal class CustomAd(
    val id: Long,
    val advertiserName: String,
    val creativeType: MediaKind,
    val videoUrl: String?,
    val imageUrl: String?,
    val trackingUrl: String?,
    val clickUrl: String,
    val clickThroughCta: String,
    val fullScreenCta: Boolean,
    val adDuration: Double
) : Parcelable {

    /**
     * Fields are written in declaration order, and CREATOR reads them back in exactly this order,
     * so adding or reordering a field means changing both. The enum goes in by name, and the three
     * nullable URLs may be written as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(advertiserName)
        dest.writeString(creativeType.name)
        dest.writeString(videoUrl)
        dest.writeString(imageUrl)
        dest.writeString(trackingUrl)
        dest.writeString(clickUrl)
        dest.writeString(clickThroughCta)
        // The flag travels as an int, 1 for true and 0 for false; reading treats only 1 as true.
        dest.writeInt(if (fullScreenCta) 1 else 0)
        dest.writeDouble(adDuration)
    }

    override fun describeContents(): Int = 0

    /**
     * The ad as an AD page of the viewer, under the ad's id: the page shows the creative (the
     * video, else the image) under the advertiser's name, and links to the click URL.
     */
    fun toStory(): Story = Story(
        StoriesMapper(-1L, "", "").map(
            CustomAdItem(
                JSONObject().put("id", id).put("storyType", ItemKind.AD.name).put("name", advertiserName)
                    .put("url", videoUrl ?: imageUrl).put("deeplink", clickUrl)
            )
        )
    )

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomAd> {
            // valueOf throws if the stored name is no MediaKind constant. The !! reads rely on
            // writeToParcel always writing those non-null fields.
            override fun createFromParcel(source: Parcel) = CustomAd(
                source.readLong(),
                source.readString()!!,
                MediaKind.valueOf(source.readString()!!),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()!!,
                source.readString()!!,
                source.readInt() == 1,
                source.readDouble()
            )

            override fun newArray(size: Int): Array<CustomAd?> = arrayOfNulls(size)
        }
    }
}
