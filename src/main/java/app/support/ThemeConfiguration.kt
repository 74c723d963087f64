/*
 * Carries optional window colors and three flags, and writes them to a Parcel as ints. Each
 * nullable color is a presence int, 1 or 0, followed by the color only when present. Each boolean
 * is written as 1 or 0.
 */
package app.support

import android.os.Parcel
import android.os.Parcelable

data class ThemeConfiguration(val navigationBarColor : Int? = null,
                              val isNavigationBarTranslucent : Boolean = false,
                              val statusBarColor: Int? = null,
                              val isStatusBarTranslucent: Boolean = false,
                              val isWindowFullScreen : Boolean = false): Parcelable {

    class ThemeConfigurationCreator : Parcelable.Creator<ThemeConfiguration> {
        /**
         * Arguments are evaluated left to right, so the reads follow writeToParcel's order. For
         * (null, true, 5, false, true) the parcel holds 0, 1, 1, 5, 0, 1.
         */
        override fun createFromParcel(src: Parcel) = ThemeConfiguration(
            if (src.readInt() == 0) null else src.readInt(),
            src.readInt() != 0,
            if (src.readInt() == 0) null else src.readInt(),
            src.readInt() != 0,
            src.readInt() != 0)

        override fun newArray(size: Int): Array<ThemeConfiguration?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        navigationBarColor?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        out.writeInt(if (isNavigationBarTranslucent) 1 else 0)
        statusBarColor?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        out.writeInt(if (isStatusBarTranslucent) 1 else 0)
        out.writeInt(if (isWindowFullScreen) 1 else 0)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeConfiguration> = ThemeConfigurationCreator()
    }
}
