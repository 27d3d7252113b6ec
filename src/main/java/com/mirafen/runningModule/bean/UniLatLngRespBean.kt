/*
 * Parcelable point of an id and a LatLng; writeToParcel and the Parcel constructor must keep the
 * same order, id then latLng.
 */
package com.mirafen.runningModule.bean

import android.os.Parcel
import android.os.Parcelable
import com.amap.api.maps.model.LatLng

/**
 * 小程序传来的点位（打卡点或范围顶点）
 */
data class UniLatLngRespBean(var id: String, var latLng: LatLng) : Parcelable {

    /**
     * A null id reads back as an empty string, while a null LatLng fails the non-null assertion
     * and throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable<LatLng>(LatLng::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(latLng, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UniLatLngRespBean> {
        override fun createFromParcel(parcel: Parcel): UniLatLngRespBean = UniLatLngRespBean(parcel)

        override fun newArray(size: Int): Array<UniLatLngRespBean?> = arrayOfNulls(size)
    }
}
