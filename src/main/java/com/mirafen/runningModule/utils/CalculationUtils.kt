/*
 * Computes running metrics from BigDecimal inputs: calories, real-time and average pace, cadence,
 * step-based distance, total distance and segment counts. It also applies limits from a
 * ServerRuleCondition to decide how much of a run counts. The metric functions keep no state and
 * only return values. The rule functions also write their verdict into a caller-owned
 * EffectiveData through setEffectiveDataAndShowView, so when several checks fire, the last write
 * wins. A null condition, or one whose limitationsGoalsSexInfoId is null or empty, counts as
 * having no rules: the limit functions then return zero, and checkDataIsEffective marks the run
 * invalid.
 */
package com.mirafen.runningModule.utils

import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.runningModule.rule.ServerRuleCondition
import java.math.BigDecimal

/*
    --热量计算:
        配速 = 当前每公里配速（毫秒值）

    --总里程
        GPS距离 <= 配速距离
            配速距离
        GPS距离 > 配速距离
            GPS距离
*/
object CalculationUtils {
    private const val TAG = "CalculationUtils"

    /**
     * Mutable result holder that the caller creates and passes to the rule functions, then reads
     * after the calls; fields keep their initial values unless some check writes to them.
     */
    data class EffectiveData(
        var isDataEffective: Boolean,
        var msg: String,
        var isShowUnEffective: Boolean = false
    )

    /**
     * 计算热量
     */
    fun calculationKcal(pace: Long, weight: Double, distance: BigDecimal): Int {
        /**
         * Example: pace 360000 gives dPace 6.0000 and dMIN 42.0000; 24000 / 42.0000 is kept at the
         * scale of 24000 (0), so 571.43 rounds to 571, plus 1 is 572. With weight 60.0 and
         * distance 5000, 572 * 60.0 * 5000 * 6.0000 / 3600000 gives 286.
         */
        val paceBD = BigDecimal.valueOf(pace)//每公里配速（毫秒值）
        val dPace = paceBD.divide(BigDecimal(1000 * 60), 4, BigDecimal.ROUND_HALF_UP)//每公里配速 , 换算成分钟
        val dMIN = BigDecimal(7).multiply(dPace)
        // 如果分母为0 , 则返回 0
        if (dMIN.compareTo(BigDecimal.ZERO) == 0) {
            return 0
        }
        val dPaceMET = BigDecimal(24000).divide(dMIN, BigDecimal.ROUND_HALF_EVEN)
        val dPaceMET2 = dPaceMET.add(BigDecimal(1))
        // 热量 = (24000 / (7 * 配速分钟) + 1) * 体重 * 距离 * 配速分钟 / 3600000
        val dkcal = dPaceMET2
                    .multiply(BigDecimal(weight.toString()))
                    .multiply(distance)
                    .multiply(dPace)
                    .divide(BigDecimal(3600 * 1000), BigDecimal.ROUND_HALF_EVEN)
        LogUtil.d(TAG, "calculationKcal() -> kcal = $dkcal")
        return dkcal.toInt()
    }

    /**
     * 计算实时配速
     * 每公里时间(毫秒/公里) = 60 * 1000 / (速度 * 60 / 1000)
     */
    fun calculationRealTimePace(realTimeSpeed: BigDecimal): Long {
        var realTimePace: BigDecimal
        // The divisor is rounded to 4 places, and a speed whose value rounds to 0.0000 gives pace 0
        // like a stop. Example: speed 3 gives 0.18, and 60000 / 0.18 gives 333333.
        val kmPerMinute = realTimeSpeed.multiply(BigDecimal(60)).divide(BigDecimal(1000), 4, BigDecimal.ROUND_HALF_UP)

        // Negative speeds also fall to the zero branch because the test is strictly greater than
        // zero.
        realTimePace = if (kmPerMinute.compareTo(BigDecimal.ZERO) > 0) {
            // The quotient keeps the scale of 60000 (0), so the pace is already a whole number
            // before toLong.
            BigDecimal(60 * 1000).divide(kmPerMinute, BigDecimal.ROUND_HALF_EVEN)
        } else {
            //当前速度 是 0 ，所以当前配速也是 0
            BigDecimal.ZERO
        }

        return realTimePace.toLong()
    }


    /**
     * 计算当前步频（每分钟步数）
     * 步数 * 60s / 跑步用时
     * 返回 （当前每分钟步数）
     */
    fun calculationStepMinute(stepCount: BigDecimal, runtimeMillis: Long): Int {
        // A zero or negative run time returns 0 instead of dividing. Example: 300 steps in 120000
        // ms gives 300 * 60000 / 120000 = 150 steps per minute.
        return if (runtimeMillis > 0) {
            // The result keeps the scale of stepCount * 60000, and toInt drops any fraction that
            // scale allows.
            stepCount.multiply(BigDecimal(60 * 1000)).divide(BigDecimal.valueOf(runtimeMillis), BigDecimal.ROUND_HALF_EVEN).toInt()
        } else {
            0
        }
    }

    /**
     * 计算当前平均配速
     * 跑步用时 / 当前里程
     * 返回 当前平均配速 --- 单位毫秒值
     */
    fun calculationAveragePace(totalDistance: BigDecimal, runtimeMillis: Long): Long {
        // Both values must be positive, or the result is 0. Example: 1800000 ms over distance
        // 5.0000 gives 360000; the result has scale 0, taken from the run time, so it is rounded
        // to whole milliseconds.
        return if (totalDistance.compareTo(BigDecimal.ZERO) > 0 && runtimeMillis > 0) {
            BigDecimal.valueOf(runtimeMillis)
                    .divide(totalDistance, BigDecimal.ROUND_HALF_EVEN)
                    .toLong()
        } else {
            0
        }
    }

    /**
     * 计算当前配速距离
     * 配速距离 = 步数 * 步距(paceRange) / 1000
     * 返回 （配速距离 公里）
     */
    fun calculationPaceDistance(stepCount: BigDecimal, paceRange: Double): BigDecimal {
        // Example: 1000 steps with paceRange 0.8 gives 800.0 / 1000 = 0.8000, always at 4 decimal
        // places. The double goes through toString for the same reason as the weight in
        // calculationKcal.
        return stepCount.multiply(BigDecimal(paceRange.toString()))
                .divide(BigDecimal(1000), 4, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * 计算当前里程
     * 取GPS距离和配速距离中较大的一个
     * 返回 （当前里程）
     */
    fun calculationTotalDistance(gpsDistance: BigDecimal, paceDistance: BigDecimal): BigDecimal {
        // On a tie, compareTo returns 0, so equal values return paceDistance; only a strictly
        // larger GPS distance wins.
        return if (gpsDistance.compareTo(paceDistance) != 1) {
            paceDistance
        } else {
            gpsDistance
        }
    }

    /**
     * 返回
     * 比较两个数组后提取出不同的结果
     * list1   源数组
     * list2 用来比较和源数组相同数据使用的数组
     * 返回的是 不同元素的数组，按 flag 从大到小排序
     */
    fun getDiffResultList(list1: ArrayList<RunRuleResultInfo>, list2: ArrayList<RunRuleResultInfo>): java.util.ArrayList<RunRuleResultInfo> {
        val resultList = ArrayList<RunRuleResultInfo>()
        // 循环比较，得到不同的原始答案项目（不重复的答案）
        // 查找出不同的 在前面（在源数组中查找）

        for (runRuleResultInfo in list1) {

            // Membership uses the equals of RunRuleResultInfo and scans list2 once per element.
            // Duplicates in list1 that are missing from list2 are all kept.
            if (!list2.contains(runRuleResultInfo)) {
                resultList.add(runRuleResultInfo)
            }
        }

        if (!resultList.isEmpty()) {
            if (resultList.size > 1) {
                // The sort is stable, so items with equal flag keep their order from list1.
                resultList.sortByDescending { it.flag }
            }
        }

        return resultList
    }

    /**
     * 计算当前段数
     */
    fun calculationTotalPart(totalDistance: BigDecimal, segmentMileage: BigDecimal): BigDecimal {
        // HALF_DOWN rounds an exact half down: 2.5 / 1 gives 2 parts, while 2.6 / 1 gives 3. A
        // zero segmentMileage throws ArithmeticException.
        return totalDistance.divide(segmentMileage, 0, BigDecimal.ROUND_HALF_DOWN)
    }


    /**
     * 计算有效里程
     * 统计跑完的有效里程
     *
     * 这次计算的有效里程
     * effectiveDistance 里程结果
     * gpsDistance GPS跑步里程
     * paceDistance 配速里程
     */
    private fun calculationEffectiveDistance(effectiveDistance: BigDecimal, gpsDistance: BigDecimal, paceDistance: BigDecimal): BigDecimal {
        var effectiveDistance = effectiveDistance
        // Only the amount by which the step distance exceeds GPS is added to the input. Example:
        // input 3.0, GPS 3.0 and pace 3.5 give 3.5; if GPS is the larger value, the input is
        // returned unchanged.
        val differenceDistance = paceDistance.subtract(gpsDistance)
        if (differenceDistance.compareTo(BigDecimal.ZERO) > 0) {
            // 配速距离 > GPS距离
            effectiveDistance = effectiveDistance.add(differenceDistance)
            // 加上剩余的配速距离
        }
        return effectiveDistance
    }

    /**
     * 计算有效里程---- 考虑到超出里程的上下限
     * 统计并计算跑完的有效里程
     * effectiveDistance 这次计算的有效里程
     * gpsDistance GPS跑步里程
     * paceDistance 配速里程
     */
    fun calculationEffectiveDistance(effectiveDistance: BigDecimal, gpsDistance: BigDecimal, paceDistance: BigDecimal, serRuleCondition: ServerRuleCondition?, effectiveData: EffectiveData): BigDecimal {
        var effectiveDistance = effectiveDistance
        effectiveDistance = calculationEffectiveDistance(effectiveDistance, gpsDistance, paceDistance)
        // The checks run in order: minimum, per-run cap, daily cap, then weekly cap. Each check
        // sees the value left by the one before, so a run clipped to the per-run cap is then
        // checked against the daily total.
        if (serRuleCondition != null && !serRuleCondition.limitationsGoalsSexInfoId.isNullOrEmpty()) {
            //如果总里程小于单次跑步最小里程，本次数据无效，有效里程置为0
            if (effectiveDistance.compareTo(serRuleCondition.serCurMinDistance) == -1) {
                effectiveDistance = BigDecimal.ZERO
                setEffectiveDataAndShowView(effectiveData, false, "每次有效里程未达到最小里程")
            } else {//数据是有效数据
                //单次跑步最大有效里程
                if (effectiveDistance.compareTo(serRuleCondition.serCurMaxDistance) == 1) {
                    effectiveDistance = serRuleCondition.serCurMaxDistance!!
                    setEffectiveDataAndShowView(effectiveData, true, "每次有效里程已超过上限")
                }

                //单日最大有效里程
                var todayEffectiveDistance = serRuleCondition.totalDayMileage?.add(effectiveDistance)
                //单日已累计里程可能已超过限制，此时结果为负，视为无效
                if (todayEffectiveDistance != null && (todayEffectiveDistance.compareTo(serRuleCondition.serDailyDistance) == 1)) {
                    effectiveDistance = serRuleCondition.serDailyDistance!!.subtract(serRuleCondition.totalDayMileage!!)
                    if (effectiveDistance.compareTo(BigDecimal.ZERO) >= 0) {
                        setEffectiveDataAndShowView(effectiveData, true, "每日有效里程达到上限")
                    } else {
                        setEffectiveDataAndShowView(effectiveData, false, "每日有效里程达到上限")
                    }
                }

                //单周最大有效里程
                var todayEffectiveWeek = serRuleCondition.totalWeekMileage?.add(effectiveDistance)
                // The weekly check adds the value left by the daily step, and its message replaces
                // any daily message.
                if (todayEffectiveWeek != null && (todayEffectiveWeek.compareTo(serRuleCondition.serWeekDistance) == 1)) {
                    effectiveDistance = serRuleCondition.serWeekDistance!!.subtract(serRuleCondition.totalWeekMileage!!)
                    if (effectiveDistance.compareTo(BigDecimal.ZERO) >= 0) {
                        setEffectiveDataAndShowView(effectiveData, true, "每周有效里程达到上限")
                    } else {
                        setEffectiveDataAndShowView(effectiveData, false, "每周有效里程达到上限")
                    }
                }

            }
        } else {
            // Without rules, nothing is written to effectiveData; only the distance becomes zero.
            effectiveDistance = BigDecimal.ZERO
        }
        return effectiveDistance
    }


    /**
     * 计算有效段数----考虑到超出段数上限
     * effectiveDistance 有效里程
     * segmentMileage 段里程
     * 返回 有效段数
     */
    fun calculationRealEffectivePart(effectiveDistance: BigDecimal, segmentMileage: BigDecimal, serRuleCondition: ServerRuleCondition?, effectiveData: EffectiveData): BigDecimal {
        // Partial segments are dropped: 3.9 / 1 gives 3. A zero segmentMileage throws
        // ArithmeticException.
        var effectivePart = effectiveDistance.divide(segmentMileage, 0, BigDecimal.ROUND_DOWN)
        //如果低于最小段数按0算

        if (serRuleCondition != null && !serRuleCondition.limitationsGoalsSexInfoId.isNullOrEmpty()) {

            // The part limits follow the same order and overwrite rules as
            // calculationEffectiveDistance: minimum, per-run, daily, then weekly.
            if (effectivePart.compareTo(serRuleCondition.effectiveParagraphStart) < 0) {
                effectivePart = BigDecimal.ZERO
                setEffectiveDataAndShowView(effectiveData, false, "每次有效段数未达到最小段数")
            } else {//数据是有效数据
                //单次跑步最大有效段数
                if (effectivePart.compareTo(serRuleCondition.effectiveParagraphEnd) > 0) {
                    effectivePart = serRuleCondition.effectiveParagraphEnd!!
                    setEffectiveDataAndShowView(effectiveData, true, "每次有效段数已超过上限")
                }

                //单日最大有效段数
                var todayEffectivePart = serRuleCondition.totalDayPart?.add(effectivePart)
                //单日已累计段数可能已超过限制，此时结果为负，视为无效
                if (todayEffectivePart != null && (todayEffectivePart.compareTo(serRuleCondition.dailyParagraph) == 1)) {
                    // Example: dailyParagraph 5, totalDayPart 4 and effectivePart 3 give 7 > 5, so
                    // 1 part remains; with totalDayPart 6, the result is -1 and the run is marked
                    // invalid.
                    effectivePart = serRuleCondition.dailyParagraph!!.subtract(serRuleCondition.totalDayPart!!)
                    if (effectivePart!!.compareTo(BigDecimal.ZERO) >= 0) {
                        setEffectiveDataAndShowView(effectiveData, true, "每日有效段数达到上限")
                    } else {
                        setEffectiveDataAndShowView(effectiveData, false, "每日有效段数达到上限")
                    }
                }

                //单周最大有效段数
                var todayEffectiveWeek = serRuleCondition.totalWeekPart?.add(effectivePart)
                if (todayEffectiveWeek != null && (todayEffectiveWeek.compareTo(serRuleCondition.weeklyParagraph) == 1)) {
                    effectivePart = serRuleCondition.weeklyParagraph!!.subtract(serRuleCondition.totalWeekPart!!)
                    if (effectivePart!!.compareTo(BigDecimal.ZERO) >= 0) {
                        setEffectiveDataAndShowView(effectiveData, true, "每周有效段数达到上限")
                    } else {
                        setEffectiveDataAndShowView(effectiveData, false, "每周有效段数达到上限")
                    }
                }

            }
        } else {
            effectivePart = BigDecimal.ZERO
        }
        return effectivePart
    }

    /**
     * 检查这次跑动是不是有效数据
     * 配速 步频 GPS偏移
     */
    fun checkDataIsEffective(info: RunRealTimeInfo, serRuleCondition: ServerRuleCondition?, effectiveData: EffectiveData) {
        // A run that passes every check leaves effectiveData as the caller set it, so the caller
        // must start it in the valid state it wants.
        if (serRuleCondition == null || serRuleCondition.limitationsGoalsSexInfoId.isNullOrEmpty()) {
            setEffectiveDataAndShowView(effectiveData, false, "没有规则数据无效")
            return
        }

        // 强制纳入有效里程
        serRuleCondition.recordEffectiveMileage = true
        //是否纳入有效里程
        if (!serRuleCondition.recordEffectiveMileage) {
            setEffectiveDataAndShowView(effectiveData, false, serRuleCondition.recordEffectiveMileageMsg!!)
            return
        }

        //检查打卡点是否达到指定个数（跑步类型 2 为打卡点跑）
        if (info.runType == 2) {
            // This check does not return, so a later failing check replaces this message. If every
            // later check passes, this invalid verdict stays.
            if (info.signPointIndexArray!!.size < serRuleCondition.pointNumber) {
                setEffectiveDataAndShowView(effectiveData, false, "未完成学校必经点打卡")
            }
        }

        //跑动路线是否在有效范围，如果 无效距离 大于 有效里程的 x% 为无效数据
        val remainder = if (serRuleCondition.serRangeThreshold == null) {
            null
        } else {
            // The threshold acts as a fraction of the effective distance. Example: effective 5.0
            // and threshold 0.2 allow 1.0; an invalidDistance of 1.2 exceeds that and fails.
            info.effectiveDistance.multiply(serRuleCondition.serRangeThreshold)
        }
        if (remainder != null && info.invalidDistance.compareTo(remainder) > 0) {
            setEffectiveDataAndShowView(effectiveData, false, "跑步路线未在有效范围内")
            return
        }

        //平均配速 是否每公里满足学校规定时间
        if (info.averagePace < serRuleCondition.serMinPace || info.averagePace > serRuleCondition.serMaxPace) {
            setEffectiveDataAndShowView(effectiveData, false, "平均配速超过学校规定配速")
            return
        }

        //平均步频是否超过学校规定
        if (info.stepCount.compareTo(BigDecimal.ZERO) > 0 && (info.stepMinute < serRuleCondition.serMinStepMinute || info.stepMinute > serRuleCondition.serMaxStepMinute)) {
            setEffectiveDataAndShowView(effectiveData, false, "平均步频超过学校规定步频")
            return
        }

    }

    /**
     * 设置是不是有效数据
     */
    private fun setEffectiveDataAndShowView(effectiveData: EffectiveData, isDataEffective: Boolean, msg: String) {
        effectiveData.isDataEffective = isDataEffective
        effectiveData.msg = msg
        // The flag is set for both valid and invalid verdicts, and nothing in this object resets
        // it to false.
        effectiveData.isShowUnEffective = true
    }
}
