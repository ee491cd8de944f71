/*
 * Holds one license entry of a third party: its name, URL and optional full text, each nullable.
 * It travels through a Parcel written and read in the same field order. ThirdParty relies on that
 * order when it nests these entries inside its own parcel.
 */
package com.se.module.selicensesviewer.models

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable

data class ThirdPartyLicense(
    @SerializedName("license") val license: String?,
    @SerializedName("license_url") val licenseUrl: String?,
    @SerializedName("text") val text: String?
) : Parcelable {

    /**
     * Reads license, licenseUrl and text in the order writeToParcel wrote them. Nulls round-trip
     * because every field is nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(license)
        parcel.writeString(licenseUrl)
        parcel.writeString(text)
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThirdPartyLicense> {
        override fun createFromParcel(parcel: Parcel): ThirdPartyLicense {
            return ThirdPartyLicense(parcel)
        }

        override fun newArray(size: Int): Array<ThirdPartyLicense?> {
            return arrayOfNulls(size)
        }
    }
}
