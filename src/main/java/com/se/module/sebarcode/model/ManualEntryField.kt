/*
 * Describes one manual entry input (hint, type code, required flag). Gson builds it from JSON
 * through the SerializedName keys, and it travels between components as a Parcelable.
 */
package com.se.module.sebarcode.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ManualEntryField(
	@SerializedName("hint")
	val hint: String,
	@SerializedName("type")
	val type: Int,
	@SerializedName("mandatory")
	val mandatory: Boolean,
) : Parcelable {

	override fun describeContents(): Int = 0

	@Suppress("UNCHECKED_CAST")
	override fun writeToParcel(
		out: Parcel,
		flags: Int,
	) {
		with (out) {
			writeString(hint)
			writeInt(type)
			// The flag is written as 1 or 0 and read back as true for any nonzero value; this
			// write order must match createFromParcel.
			writeInt(if (mandatory) 1 else 0)
		}
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<ManualEntryField> = object : Parcelable.Creator<ManualEntryField> {

			@Suppress("UNCHECKED_CAST")
			override fun createFromParcel(parcel: Parcel): ManualEntryField = parcel.run {
				ManualEntryField(
					hint = readString()!!,
					type = readInt(),
					mandatory = readInt() != 0,
				)
			}

			override fun newArray(size: Int): Array<ManualEntryField?> = arrayOfNulls(size)
		}
	}
}
