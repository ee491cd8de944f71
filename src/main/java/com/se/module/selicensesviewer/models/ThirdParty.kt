package com.se.module.selicensesviewer.models

import U3.c_2
import android.os.Parcel
import android.os.Parcelable

data class ThirdParty(
    @c_2("project") val name: String,
    @c_2("description") private val description: String?,
    @c_2("version") val version: String?,
    @c_2("developers") val authors: ArrayList<String>?,
    @c_2("url") val url: String?,
    @c_2("year") val year: String?,
    @c_2("licenses") val licenses: ArrayList<ThirdPartyLicense>,
    @c_2("dependency") private val dependency: String
) : Parcelable {

    /**
     * Read order must mirror writeToParcel exactly. name and dependency are non-null, so a null
     * written there throws on read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        ArrayList<ThirdPartyLicense>().apply {
            // Licenses are written inline as a count followed by each entry. Two licenses give an
            // int 2 followed by six strings.
            repeat(parcel.readInt()) {
                add(ThirdPartyLicense.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(version)
        // A null list is written so that createStringArrayList returns null again.
        parcel.writeStringList(authors)
        parcel.writeString(url)
        parcel.writeString(year)
        parcel.writeInt(licenses.size)
        licenses.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(dependency)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThirdParty> {
        override fun createFromParcel(parcel: Parcel): ThirdParty {
            return ThirdParty(parcel)
        }

        override fun newArray(size: Int): Array<ThirdParty?> {
            return arrayOfNulls(size)
        }
    }
}
