/*
 * Holds a server running-rule response and turns it into a ServerRuleCondition for free,
 * fixed-point or range running. All three public getters start from getBasicRuleCondition, which
 * picks the mileage limits and fills defaults for missing values. When scoringType is 2, those
 * limits are first converted from paragraph counts. The point and range getters then set the
 * threshold from a whole-number percentage. Each call builds and logs a new condition, so changes
 * to the bean's fields show up on the next call.
 */
package com.mirafen.runningModule.bean

import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.rule.ServerRuleCondition
import java.math.BigDecimal
import java.math.RoundingMode

data class UniRunRuleRespBean(
    var limitationsGoalsSexInfoId: String,
    var scoringType: Int,
    var averageCadenceEnd: Int,
    var averageCadenceStart: Int,
    var averageSpeedEnd: Long,
    var averageSpeedStart: Long,
    var dailyMileage: BigDecimal?,
    var dailyParagraph: BigDecimal?,
    var totalWeekMileage: BigDecimal?,
    var totalWeekPart: BigDecimal?,
    var totalDayMileage: BigDecimal?,
    var totalDayPart: BigDecimal?,
    var effectiveMileageEnd: BigDecimal?,
    var effectiveMileageStart: BigDecimal?,
    var effectiveParagraphEnd: BigDecimal?,
    var effectiveParagraphStart: BigDecimal?,
    var effectiveParagraphMileage: BigDecimal?,
    var weeklyMileage: BigDecimal?,
    var weeklyParagraph: BigDecimal?,
    var semesterMileage: BigDecimal?,
    var semesterParagraph: BigDecimal?,
    /**
     * 自由跑法
     */
    var freePattern: Int,
    /**
     * 固定点跑法
     */
    var fixedPointPattern: Int,
    /**
     * 标志点数量
     */
    var fixedPointNumber: Int,
    /**
     * 0，无要求 1，任意顺序 2，固定顺序
     */
    var fixedPointOrder: Int,
    /**
     * 符合阈值
     */
    var fixedPointPercentage: Int,
    var signPoint: ArrayList<UniLatLngRespBean>?,
    var signRunningRegion: ArrayList<ArrayList<UniLatLngRespBean>>?,
    /**
     * 范围跑法
     */
    var scopePattern: Int,
    /**
     * 符合阈值
     */
    var scopePercentage: Int,
    var rangeRunningRegion: ArrayList<ArrayList<UniLatLngRespBean>>?,
    var recordEffectiveMileageMsg: String?,
    var recordEffectiveMileage: Boolean?
) {

    /**
     * Free running adds nothing on top of the basic condition.
     */
    fun getFreeRuleCondition(): ServerRuleCondition {
        return getBasicRuleCondition()
    }

    fun getPointRuleCondition(): ServerRuleCondition {
        val ruleCondition = getBasicRuleCondition()
        ruleCondition.pointOrder = fixedPointOrder
        ruleCondition.pointNumber = fixedPointNumber
        // Turns the whole-number percentage into a fraction with two decimals, so 85 becomes 0.85.
        // Dividing an integer by 100 at scale 2 is always exact, so HALF_UP never changes the
        // result.
        ruleCondition.serRangeThreshold =
            BigDecimal.valueOf(fixedPointPercentage.toLong()).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        return ruleCondition
    }

    /**
     * Range running sets only the threshold, here from scopePercentage. Point order and point
     * number stay as the basic condition leaves them.
     */
    fun getRangeRuleCondition(): ServerRuleCondition {
        val ruleCondition = getBasicRuleCondition()
        ruleCondition.serRangeThreshold =
            BigDecimal.valueOf(scopePercentage.toLong()).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        return ruleCondition
    }

    /**
     * 获取跑法
     */
    private fun getBasicRuleCondition(): ServerRuleCondition {
        // These locals shadow the properties of the same names, so the paragraph conversion below
        // never writes back into the bean.
        var effectiveMileageEnd: BigDecimal? = effectiveMileageEnd
        var effectiveMileageStart: BigDecimal? = effectiveMileageStart
        var dailyMileage: BigDecimal? = dailyMileage
        var weeklyMileage: BigDecimal? = weeklyMileage
        // With scoringType 2 the limits come in paragraphs. Each one is converted to mileage by
        // multiplying by effectiveParagraphMileage, so 3 paragraphs at 1.5 give 4.5. A null count
        // gives a null limit. A non-null count with a null effectiveParagraphMileage throws
        // NullPointerException.
        if (scoringType == 2) {
            effectiveMileageStart = if (effectiveParagraphStart == null) {
                null
            } else {
                effectiveParagraphStart!!.multiply(effectiveParagraphMileage!!)
            }
            effectiveMileageEnd = if (effectiveParagraphEnd == null) {
                null
            } else {
                effectiveParagraphEnd!!.multiply(effectiveParagraphMileage!!)
            }
            dailyMileage = if (dailyParagraph == null) {
                null
            } else {
                dailyParagraph!!.multiply(effectiveParagraphMileage!!)
            }
            // The weekly limit is cleared first and filled only when weeklyParagraph is present.
            weeklyMileage = null
            if (weeklyParagraph != null) {
                weeklyMileage = weeklyParagraph!!.multiply(effectiveParagraphMileage!!)
            }
            if (semesterParagraph != null) {
                semesterParagraph!!.multiply(effectiveParagraphMileage!!)
            }
        }
        // Missing values get defaults here: ONE for the paragraph mileage, ZERO for the day and
        // paragraph totals, an empty string for the message, and true for recordEffectiveMileage.
        val ruleCondition = ServerRuleCondition(limitationsGoalsSexInfoId,
            averageSpeedEnd,
            averageSpeedStart,
            averageCadenceEnd,
            averageCadenceStart,
            effectiveMileageEnd,
            effectiveMileageStart,
            weeklyMileage,
            dailyMileage,
            scoringType,
            effectiveParagraphMileage ?: BigDecimal.ONE,
            totalWeekMileage,
            BigDecimal(0.2.toString()),
            0,
            0,
            weeklyParagraph,
            totalWeekMileage,
            totalDayMileage ?: BigDecimal.ZERO,
            totalDayPart ?: BigDecimal.ZERO,
            effectiveParagraphEnd ?: BigDecimal.ZERO,
            effectiveParagraphStart ?: BigDecimal.ZERO,
            dailyParagraph ?: BigDecimal.ZERO,
            totalWeekPart ?: BigDecimal.ZERO,
            if (recordEffectiveMileageMsg.isNullOrEmpty()) "" else recordEffectiveMileageMsg!!,
            if (recordEffectiveMileage == null) true else recordEffectiveMileage!!
        )
        // Logs each condition as it is built, under this class's tag.
        LogUtil.d("UniRunRuleRespBean", ruleCondition.toString())
        return ruleCondition
    }

}
