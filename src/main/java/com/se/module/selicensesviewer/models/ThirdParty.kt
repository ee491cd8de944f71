/*
 * Models one third-party dependency, parsed by Gson from the JSON keys named in @SerializedName.
 * It is Parcelable so that an Intent can carry it to the details screen. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. That order is name,
 * description, version, developers, url, year, the license count followed by each license, and
 * dependency.
 */
package com.se.module.selicensesviewer.models

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable

data class ThirdParty(
    @SerializedName("project") val name: String,
    @SerializedName("description") private val description: String?,
    @SerializedName("version") val version: String?,
    @SerializedName("developers") val developers: ArrayList<String>?,
    @SerializedName("url") val url: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("licenses") val licenses: ArrayList<ThirdPartyLicense>,
    @SerializedName("dependency") private val dependency: String
) : Parcelable {

    /**
     * name and dependency are read with !!, so a parcel holding null for either throws
     * NullPointerException here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        ArrayList<ThirdPartyLicense>().apply {
            // Each license is read back through its own CREATOR. For example, a written count of 2
            // is followed by two triples of license fields, which repeat(2) consumes in order.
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
        parcel.writeStringList(developers)
        parcel.writeString(url)
        parcel.writeString(year)
        // Licenses are written as a count and then each entry's own fields, not as a typed list,
        // matching the constructor's repeat loop.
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
