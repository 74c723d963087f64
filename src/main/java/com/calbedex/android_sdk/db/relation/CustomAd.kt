package com.calbedex.android_sdk.db.relation

import android.os.Parcel
import android.os.Parcelable
import ads.StoryEntity
import app.content.Story
import app.model.ItemKind
import app.model.MediaKind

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

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(advertiserName)
        dest.writeString(creativeType.name)
        dest.writeString(videoUrl)
        dest.writeString(imageUrl)
        dest.writeString(trackingUrl)
        dest.writeString(clickUrl)
        dest.writeString(clickThroughCta)
        dest.writeInt(if (fullScreenCta) 1 else 0)
        dest.writeDouble(adDuration)
    }

    override fun describeContents(): Int = 0

    /**
     * The ad as an AD page of the viewer, under the ad's id.
     */
    fun toStory(): Story = Story(StoryEntity.create(id, "", ItemKind.AD, -1L))

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomAd> {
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
