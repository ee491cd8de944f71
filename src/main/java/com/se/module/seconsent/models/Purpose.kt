/*
 * A fixed selection record that is parcelled as three strings followed by one byte. fromExtras
 * reads a list of these back out of a Bundle.
 */
package com.se.module.seconsent.models

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class Purpose(
    val id: String,
    val label: String,
    val description: String,
    val isSelected: Boolean
) : Parcelable {
    /**
     * The read order must match writeToParcel, and the !! throws on a null string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(label)
        parcel.writeString(description)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Purpose> {
        override fun createFromParcel(parcel: Parcel): Purpose {
            return Purpose(parcel)
        }

        override fun newArray(size: Int): Array<Purpose?> {
            return arrayOfNulls(size)
        }

        /**
         * The !! throws if the bundle holds no list under this key.
         */
        fun fromExtras(extras: Bundle): List<Purpose> {
            return extras.getParcelableArrayList("EXTRA_USER_CONSENT")!!
        }
    }
}
