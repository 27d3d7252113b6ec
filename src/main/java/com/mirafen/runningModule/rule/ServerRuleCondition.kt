/*
 * Parcelable bundle of 25 server rule values. values lists them in constructor order and drives
 * both writeToParcel and toString, while createFromParcel reads 25 values back and casts them by
 * position. The list, the constructor and the casts therefore have to change together.
 * weekDistance is the only argument that is not stored as given: a null becomes zero.
 */
package com.mirafen.runningModule.rule

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

/**
 * 服务端下发的跑步规则条件（配速、步频、里程、段数与范围阈值）
 */
class ServerRuleCondition(
    var limitationsGoalsSexInfoId: String,
    var serMaxPace: Long,
    var serMinPace: Long,
    var serMaxStepMinute: Int,
    var serMinStepMinute: Int,
    var serCurMaxDistance: BigDecimal?,
    var serCurMinDistance: BigDecimal?,
    var serWeekDistance: BigDecimal?,
    var serDailyDistance: BigDecimal?,
    var scoringType: Int,
    var segmentMileage: BigDecimal?,
    weekDistance: BigDecimal?,
    var serRangeThreshold: BigDecimal?,
    var pointOrder: Int,
    var pointNumber: Int,
    var weeklyParagraph: BigDecimal?,
    var totalWeekMileage: BigDecimal?,
    var totalDayMileage: BigDecimal?,
    var totalDayPart: BigDecimal?,
    var effectiveParagraphEnd: BigDecimal?,
    var effectiveParagraphStart: BigDecimal?,
    var dailyParagraph: BigDecimal?,
    var totalWeekPart: BigDecimal?,
    var recordEffectiveMileageMsg: String?,
    var recordEffectiveMileage: Boolean
) : Parcelable {

    /**
     * 本周已跑里程，没有时按 0 计
     */
    var weekDistance: BigDecimal = weekDistance ?: BigDecimal.ZERO

    /**
     * Order must match the constructor exactly; index 11 is weekDistance, already non-null by this
     * point.
     */
    private fun values(): List<Any?> = listOf(
        limitationsGoalsSexInfoId, serMaxPace, serMinPace, serMaxStepMinute, serMinStepMinute,
        serCurMaxDistance, serCurMinDistance, serWeekDistance, serDailyDistance, scoringType,
        segmentMileage, weekDistance, serRangeThreshold, pointOrder, pointNumber, weeklyParagraph,
        totalWeekMileage, totalDayMileage, totalDayPart, effectiveParagraphEnd,
        effectiveParagraphStart, dailyParagraph, totalWeekPart, recordEffectiveMileageMsg,
        recordEffectiveMileage
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue writes a type tag before each entry, so nulls and boxed Long, Int and Boolean
        // values come back with their own types.
        values().forEach { dest.writeValue(it) }
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "ServerRuleCondition${values()}"

    companion object CREATOR : Parcelable.Creator<ServerRuleCondition> {
        override fun createFromParcel(parcel: Parcel): ServerRuleCondition {
            // The count of 25 must equal the size of values(); this class's loader is passed so
            // readValue can resolve the types it reads.
            val v = List(25) { parcel.readValue(ServerRuleCondition::class.java.classLoader) }
            // Casts go by position: a non-null cast such as v[1] as Long throws on a null or other
            // type, while the nullable BigDecimal and String casts accept null.
            return ServerRuleCondition(
                v[0] as String, v[1] as Long, v[2] as Long, v[3] as Int, v[4] as Int,
                v[5] as BigDecimal?, v[6] as BigDecimal?, v[7] as BigDecimal?, v[8] as BigDecimal?,
                v[9] as Int, v[10] as BigDecimal?, v[11] as BigDecimal?, v[12] as BigDecimal?,
                v[13] as Int, v[14] as Int, v[15] as BigDecimal?, v[16] as BigDecimal?,
                v[17] as BigDecimal?, v[18] as BigDecimal?, v[19] as BigDecimal?, v[20] as BigDecimal?,
                v[21] as BigDecimal?, v[22] as BigDecimal?, v[23] as String?, v[24] as Boolean
            )
        }

        override fun newArray(size: Int): Array<ServerRuleCondition?> = arrayOfNulls(size)
    }
}
