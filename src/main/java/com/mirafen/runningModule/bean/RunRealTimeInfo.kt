/*
 * Holds a snapshot of a run's live figures so it can be passed between Android components as a
 * Parcelable. These are the time, pace, steps, distance inside and outside a fence, check-in point
 * arrays and track points. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them. Adding or reordering a field means changing both sides together.
 */
package com.mirafen.runningModule.bean

import android.os.Parcel
import android.os.Parcelable
import com.amap.api.maps.model.LatLng
import java.math.BigDecimal

data class RunRealTimeInfo(
    var runType: Int,//***跑步运动项目
    var millisUntilFinishTime: Long,//***总运动耗时
    var averagePace: Long,//***平均配速
    var stepMinute: Int,//***平均每分钟步数
    var gpsTotalDistance: BigDecimal,//***累计路程
    var realTimePace: Long,//实时配速
    var stepCount: BigDecimal,//步数计数器
    var runtimeMillis: Long,//***跑步耗时
    var realTimeSpeed: BigDecimal,//***实时速度
    var isFence: Boolean,//***当前是否在围栏内
    var invalidDistance: BigDecimal,//***不在围栏内的运动距离
    var effectiveDistance: BigDecimal,//***在围栏内的运动距离
    var signPointIndexArray: ArrayList<String>?,//***打卡点距离下标数组
    var signPointIdArray: ArrayList<String>?,//***打卡点ID数组
    var latLngList: ArrayList<LatLng>,
    var startTime: String?
) : Parcelable {

    /**
     * Reads mirror the writes one by one. BigDecimal values are rebuilt from their strings, and
     * isFence is true only when 1 was written. The list casts are unchecked, and latLngList is
     * cast as non-null.
     */
    constructor(source: Parcel): this(source.readInt(), source.readLong(), source.readLong(), source.readInt(),
        BigDecimal(source.readString()),source.readLong(),BigDecimal(source.readString()),source.readLong(),BigDecimal
        (source.readString()),
        1==source.readInt(),BigDecimal(source.readString()),BigDecimal(source.readString()),source.readArrayList
        (String::class.java
            .classLoader) as ArrayList<String>?,source.readArrayList(String::class.java.classLoader)
    as ArrayList<String>?,source.readArrayList(LatLng::class.java.classLoader)
    as ArrayList<LatLng>,source.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.runType)
        dest.writeLong(this.millisUntilFinishTime)
        dest.writeLong(this.averagePace)
        dest.writeInt(this.stepMinute)
        // BigDecimal.toString keeps the scale, so 12.50 goes out as "12.50" and comes back with
        // scale 2.
        dest.writeString(this.gpsTotalDistance.toString())
        dest.writeLong(this.realTimePace)
        dest.writeString(this.stepCount.toString())
        dest.writeLong(this.runtimeMillis)
        dest.writeString(this.realTimeSpeed.toString())
        dest.writeInt(if (this.isFence) 1 else 0)
        dest.writeString(this.invalidDistance.toString())
        dest.writeString(this.effectiveDistance.toString())
        // writeList stores each element with its type, which is why LatLng's class loader is
        // passed when reading the track list back.
        dest.writeList(this.signPointIndexArray)
        dest.writeList(this.signPointIdArray)
        dest.writeList(this.latLngList)
        // A null startTime is written and read back as null.
        dest.writeString(this.startTime)
    }

    /**
     * Android finds this companion through the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RunRealTimeInfo> {
        override fun createFromParcel(parcel: Parcel): RunRealTimeInfo {
            return RunRealTimeInfo(parcel)
        }

        override fun newArray(size: Int): Array<RunRealTimeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
