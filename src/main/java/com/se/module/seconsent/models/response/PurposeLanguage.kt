/*
 * Holds a purpose's name and description in one language and packs it into an Android Parcel,
 * writing and reading fields in matching order.
 */
package com.se.module.seconsent.models.response

import android.os.Parcel
import android.os.Parcelable

data class PurposeLanguage(
        val Default: Boolean,
        val Description: String,
        val Language: String,
        val Name: String
) : Parcelable {
    /**
     * Read order must match writeToParcel; a null string throws at !!.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stored as byte 1 or 0; reading treats any non-zero byte as true.
        parcel.writeByte(if (Default) 1 else 0)
        parcel.writeString(Description)
        parcel.writeString(Language)
        parcel.writeString(Name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PurposeLanguage> {
        override fun createFromParcel(parcel: Parcel): PurposeLanguage {
            return PurposeLanguage(parcel)
        }

        override fun newArray(size: Int): Array<PurposeLanguage?> {
            return arrayOfNulls(size)
        }
    }
}
