/*
 * Models a barcode reader outcome as one of four Parcelable variants, so it can travel as an
 * Intent extra. Each variant writes only its own payload. Status is fixed per variant and never
 * parceled, so it is restored by whichever variant's CREATOR the parcel names. Android finds that
 * CREATOR through the static field each variant exposes.
 */
package com.se.module.sebarcode

import android.os.Parcel
import android.os.Parcelable
import com.se.module.seconstants.barcode.SEBarcodeStatus

sealed class SEBarcodeResult() : Parcelable {
    abstract val status: SEBarcodeStatus

    data class ManualEntry(val manualEntries: ArrayList<String>) : SEBarcodeResult() {
        override val status = SEBarcodeStatus.MANUAL_ENTRY
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(manualEntries)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android's
         * Parcelable lookup needs.
         */
        companion object CREATOR : Parcelable.Creator<ManualEntry> {
            override fun createFromParcel(parcel: Parcel): ManualEntry {
                // The non-null assertion throws if the parcel holds a null list.
                return ManualEntry(parcel.createStringArrayList()!!)
            }

            override fun newArray(size: Int): Array<ManualEntry?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Scan(val code: String) : SEBarcodeResult() {
        override val status = SEBarcodeStatus.SCAN
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(code)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Scan> {
            override fun createFromParcel(parcel: Parcel): Scan {
                return Scan(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Scan?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Failed(val exception: Exception) : SEBarcodeResult() {
        override val status = SEBarcodeStatus.FAILED
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(exception)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel): Failed {
                // The exception goes through Java serialization, and the cast fails if the object
                // read back is not an Exception.
                return Failed(parcel.readSerializable() as Exception)
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Aborted : SEBarcodeResult() {
        override val status = SEBarcodeStatus.ABORTED
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Aborted has no state, so one int is written as a placeholder. Its CREATOR reads that
            // int back to keep the parcel position in step.
            parcel.writeInt(1)
        }

        override fun describeContents(): Int {
            return 0
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Aborted> = object : Parcelable.Creator<Aborted> {
            override fun createFromParcel(parcel: Parcel): Aborted {
                parcel.readInt()
                return Aborted
            }

            override fun newArray(size: Int): Array<Aborted?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Gives the singleton a fixed name instead of the default class-and-hash text.
         */
        override fun toString(): String {
            return "Aborted"
        }
    }
}
