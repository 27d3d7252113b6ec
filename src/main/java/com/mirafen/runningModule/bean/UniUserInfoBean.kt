/*
 * Parcelable user record. The Parcel constructor reads the ten fields in exactly the order
 * writeToParcel writes them, so adding, removing or reordering a field must change both together.
 */
package com.mirafen.runningModule.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 小程序传来的用户信息
 */
data class UniUserInfoBean(
    var id: String? = null,
    var realName: String? = null,
    var nickName: String? = null,
    var avatar: String? = null,
    var semesterId: String? = null,
    var weight: Double = 0.0,
    var paceRange: Double = 0.0,
    var accessToken: String? = null,
    var refreshToken: String? = null,
    var tokenType: String? = null
) : Parcelable {

    /**
     * Purely positional: weight and paceRange are read sixth and seventh as doubles; a mismatch
     * would shift every later string into the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readDouble(), parcel.readDouble(), parcel.readString(),
        parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null, so unset string fields round-trip as null.
        parcel.writeString(id)
        parcel.writeString(realName)
        parcel.writeString(nickName)
        parcel.writeString(avatar)
        parcel.writeString(semesterId)
        // Doubles are written without a null marker, which is why these two fields default to 0.0
        // instead of null.
        parcel.writeDouble(weight)
        parcel.writeDouble(paceRange)
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
        parcel.writeString(tokenType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UniUserInfoBean> {
        override fun createFromParcel(parcel: Parcel): UniUserInfoBean = UniUserInfoBean(parcel)

        override fun newArray(size: Int): Array<UniUserInfoBean?> = arrayOfNulls(size)
    }
}
