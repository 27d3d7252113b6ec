/*
 * Sign record holding ids, week data, location and radius, which can be written to and rebuilt
 * from an Android Parcel through writeToParcel and CREATOR.
 */
package com.mirafen.zz.bean

import android.os.Parcel
import android.os.Parcelable

data class UniSignGpsRespBean(
    var id: String?,
    var courseId: String?,
    var times: Int,
    var weekIndex: Int,
    var locationLatitude: Double,
    var locationLongitude: Double,
    var radius: Int,
    var attainabilitySwitch: Int
):Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them; a null from readString fits the
     * nullable id and courseId.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    /**
     * Any change to these writes needs the same change in the parcel constructor, or later fields
     * read the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(courseId)
        parcel.writeInt(times)
        parcel.writeInt(weekIndex)
        parcel.writeDouble(locationLatitude)
        parcel.writeDouble(locationLongitude)
        parcel.writeInt(radius)
        parcel.writeInt(attainabilitySwitch)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field, which naming the companion CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<UniSignGpsRespBean> {
        override fun createFromParcel(parcel: Parcel): UniSignGpsRespBean {
            return UniSignGpsRespBean(parcel)
        }

        override fun newArray(size: Int): Array<UniSignGpsRespBean?> {
            return arrayOfNulls(size)
        }
    }
}
