/*
 * Holds reader help content, a required title with optional description and image, carried between
 * components as a Parcelable.
 */
package com.se.module.sebarcode.model

import android.os.Parcel
import android.os.Parcelable

data class ReaderHelpData(
	var title: String,
	var description: String?,
	var image: Int?,
): Parcelable {

	override fun describeContents(): Int = 0

	@Suppress("UNCHECKED_CAST")
	override fun writeToParcel(
		out: Parcel,
		flags: Int,
	) {
		with (out) {
			writeString(title)
			writeString(description)
			// The nullable image is written as a presence flag and then the value, so 7 gives 1,7
			// and null gives 0.
			image?.let {
				writeInt(1)
				writeInt(it)
			} ?: writeInt(0)
		}
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<ReaderHelpData> = object : Parcelable.Creator<ReaderHelpData> {

			@Suppress("UNCHECKED_CAST")
			override fun createFromParcel(parcel: Parcel): ReaderHelpData = parcel.run {
				ReaderHelpData(
					title = readString()!!,
					description = readString(),
					image = if (readInt() == 0) null else readInt(),
				)
			}

			override fun newArray(size: Int): Array<ReaderHelpData?> = arrayOfNulls(size)
		}
	}
}
