/*
 * Tests the run rule helpers and CalculationUtils against a condition built from
 * TestSupport.runRule. It covers timed free-run prompts, point and range prompts with their sound
 * resources, pace, step and distance arithmetic, RunRealTimeInfo parcelling, and the
 * effective-data checks. Most cases build a RunRealTimeInfo with info and compare the returned
 * messages or values.
 */
package com.mirafen.runningModule

import android.os.Parcel
import com.google.gson.Gson
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniRunRuleRespBean
import com.mirafen.runningModule.rule.FreeRunRuleHelper
import com.mirafen.runningModule.rule.PointRunRuleHelper
import com.mirafen.runningModule.rule.RangeRunRuleHelper
import com.mirafen.runningModule.rule.ServerRuleCondition
import com.mirafen.runningModule.utils.CalculationUtils
import com.mirafen.zz.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

/** The rules and calculations a run rests on. */
@RunWith(RobolectricTestRunner::class)
class RunRulesTest {

    /**
     * Round-trips the test rule through Gson, so any override in extra goes through the same JSON
     * mapping as a server reply; then it takes the free-rule condition.
     */
    private fun condition(extra: Map<String, Any?> = emptyMap()): ServerRuleCondition =
        Gson().fromJson(Gson().toJson(TestSupport.runRule(extra)), UniRunRuleRespBean::class.java).getFreeRuleCondition()

    /**
     * km fills both distance arguments. The eighth argument is 7,200,000 − left, for example
     * 5,200,000 when left is 2,000,000.
     */
    private fun info(left: Long, km: String, pace: Long = 300_000, stepMinute: Int = 150, steps: Int = 100,
                     fence: Boolean = true, runType: Int = 0) = RunRealTimeInfo(
        runType, left, pace, stepMinute, BigDecimal(km), 0, BigDecimal(steps), 7_200_000 - left, BigDecimal.ZERO, fence,
        BigDecimal.ZERO, BigDecimal(km), arrayListOf(), arrayListOf(), arrayListOf(), "")

    @Test
    fun freeRulesAreThrottledRankedAndReplaceEachOther() {
        val helper = FreeRunRuleHelper(condition())
        assertEquals(emptyList<String>(), helper.getFreeRunRules(info(2_000_000, "0.05"))!!.map { it.msg })
        // Calls that come too close together return null. 1,997,000 is 3,000 ms after the last
        // list and gets none. 1,994,000 gets a list, being 6,000 ms after that list though only
        // 3,000 ms after the null call.
        assertNull(helper.getFreeRunRules(info(1_997_000, "0.05", pace = 100_000)))
        assertEquals(listOf("平均配速过快，超过学校规定配速"), helper.getFreeRunRules(info(1_994_000, "0.05", pace = 100_000))!!.map { it.msg })
        assertEquals(listOf("平均配速过慢，低于学校规定配速"), helper.getFreeRunRules(info(1_988_000, "0.05", pace = 1_000_000))!!.map { it.msg })
        assertEquals(listOf("平均配速正常，回到学校规定范围"), helper.getFreeRunRules(info(1_982_000, "0.05"))!!.map { it.msg })
        // 1,700,000 is the first value here below 1,800,000 ms (30 minutes). 0.2 km is expected to
        // reach the minimum mileage, and a step rate of 50 to count as too slow.
        val later = helper.getFreeRunRules(info(1_700_000, "0.2", stepMinute = 50))!!.map { it.msg }
        assertEquals(listOf("距离跑步有效时间结束还剩30分钟", "已完成每次最小有效里程", "平均步频过慢，低于学校规定步频"), later)
        val overMax = helper.getFreeRunRules(info(1_690_000, "6", stepMinute = 50))!!.map { it.msg }
        // At 6 km the maximum-mileage prompt takes the place of the minimum one.
        assertEquals(listOf("已完成每次最大有效里程", "平均步频过慢，低于学校规定步频"), overMax)
        assertTrue(helper.getFreeRunRules(info(1_684_000, "6"))!!.any { it.msg == "平均步频正常，回到学校规定范围" })
    }

    @Test
    fun pointAndRangeRulesPlayTheMatchingPrompt() {
        val point = PointRunRuleHelper(condition(mapOf("totalWeekMileage" to 29)))
        // With 29 already counted for the week, this 1 km point run is expected to hit the weekly
        // cap and carry the week_distance sound.
        val weekly = point.getPointRunRules(info(7_000_000, "1", runType = 2))
        assertEquals(R.raw.week_distance, weekly.first { it.msg == "每周有效里程达到上限" }.mediaResId)
        val daily = PointRunRuleHelper(condition(mapOf("dailyMileage" to 1))).getPointRunRules(info(7_000_000, "1", runType = 2))
        assertEquals(R.raw.daily_distance, daily.first { it.msg == "每日有效里程达到上限" }.mediaResId)

        val range = RangeRunRuleHelper(condition())
        // Range prompts come only on changes: none while inside, one on leaving and one on
        // returning.
        assertTrue(range.getRangeRunRules(info(7_000_000, "0.05", fence = true)).isEmpty())
        assertEquals(R.raw.gps_range_out, range.getRangeRunRules(info(6_999_000, "0.05", fence = false)).single().mediaResId)
        assertEquals(R.raw.gps_range_in, range.getRangeRunRules(info(6_998_000, "0.05", fence = true)).single().mediaResId)
    }

    @Test
    fun calculations() {
        // 333,333 is 1,000,000 / 3 truncated. Zero, and values as small as 0.0005, give 0 instead
        // of a huge pace.
        assertEquals(333_333L, CalculationUtils.calculationRealTimePace(BigDecimal(3)))
        assertEquals(0L, CalculationUtils.calculationRealTimePace(BigDecimal.ZERO))
        assertEquals(0L, CalculationUtils.calculationRealTimePace(BigDecimal("0.0005")))
        // 300 steps in 120,000 ms (2 minutes) give 150 per minute; 1,800,000 ms over 5 gives
        // 360,000.
        assertEquals(150, CalculationUtils.calculationStepMinute(BigDecimal(300), 120_000))
        assertEquals(360_000L, CalculationUtils.calculationAveragePace(BigDecimal(5), 1_800_000))
        // BigDecimal equality compares scale too, so the result must be exactly 0.8000.
        assertEquals(BigDecimal("0.8000"), CalculationUtils.calculationPaceDistance(BigDecimal(1000), 0.8))
        assertEquals(BigDecimal("3"), CalculationUtils.calculationTotalDistance(BigDecimal("3"), BigDecimal("2")))
        assertEquals(BigDecimal(2), CalculationUtils.calculationTotalPart(BigDecimal("2.5"), BigDecimal.ONE))
        assertTrue(CalculationUtils.calculationKcal(330_000, 60.0, BigDecimal(3000)) > 0)
        val diff = CalculationUtils.getDiffResultList(
            FreeRunRuleHelper(condition()).getFreeRunRules(info(1_700_000, "0.2"))!!, arrayListOf())
        assertEquals(listOf(13.3f, 9.2f), diff.map { it.flag })
        val rule = diff[0]
        // The copy differs in msg and millisUntilFinishTime yet is found in the set, so equals and
        // hashCode leave those two fields out.
        assertTrue(hashSetOf(rule).contains(rule.copy(msg = "other", millisUntilFinishTime = 1)))
        assertFalse(rule.equals(null) || rule.equals("13.3"))
    }

    @Test
    fun aRunWithoutSignPointsOrARangeThresholdIsRestoredAndChecked() {
        val run = info(0, "1").apply { signPointIndexArray = null; signPointIdArray = null }
        val parcel = Parcel.obtain()
        run.writeToParcel(parcel, 0)
        // The parcel is rewound before reading, and the null sign-point arrays must come back
        // null.
        parcel.setDataPosition(0)
        val restored = RunRealTimeInfo.CREATOR.createFromParcel(parcel)
        assertNull(restored.signPointIdArray)
        assertEquals(run.gpsTotalDistance, restored.gpsTotalDistance)

        val data = CalculationUtils.EffectiveData(true, "")
        // With no range threshold, 0.5 of invalid distance leaves the data effective. With the
        // default condition below, the same run is marked outside the range.
        CalculationUtils.checkDataIsEffective(info(0, "1").apply { invalidDistance = BigDecimal("0.5") },
            condition().apply { serRangeThreshold = null }, data)
        assertTrue(data.isDataEffective)
    }

    @Test
    fun effectiveDistanceIsCappedPerRunDayAndWeek() {
        val rule = condition(mapOf("effectiveMileageEnd" to 5, "dailyMileage" to 8, "totalDayMileage" to 6, "weeklyMileage" to 30))
        val data = CalculationUtils.EffectiveData(true, "")
        // A 7 km run gives 2, which matches the 8 − 6 left of the daily limit. The data stays
        // effective and only gets a message.
        assertEquals(BigDecimal(2), CalculationUtils.calculationEffectiveDistance(BigDecimal(7), BigDecimal(7), BigDecimal.ZERO, rule, data))
        assertEquals("每日有效里程达到上限", data.msg)
        assertTrue(data.isDataEffective)

        val short = CalculationUtils.EffectiveData(true, "")
        // 0.05 km is below the minimum, so nothing counts and the data is marked not effective.
        assertEquals(BigDecimal.ZERO, CalculationUtils.calculationEffectiveDistance(BigDecimal("0.05"), BigDecimal("0.05"), BigDecimal.ZERO, condition(), short))
        assertFalse(short.isDataEffective)
        assertEquals("每次有效里程未达到最小里程", short.msg)

        val outside = CalculationUtils.EffectiveData(true, "")
        CalculationUtils.checkDataIsEffective(info(0, "1").apply { invalidDistance = BigDecimal("0.5") }, condition(), outside)
        assertEquals("跑步路线未在有效范围内", outside.msg)
        val fast = CalculationUtils.EffectiveData(true, "")
        CalculationUtils.checkDataIsEffective(info(0, "1", pace = 100_000), condition(), fast)
        assertEquals("平均配速超过学校规定配速", fast.msg)
        val ok = CalculationUtils.EffectiveData(true, "")
        CalculationUtils.checkDataIsEffective(info(0, "1"), condition(), ok)
        assertTrue(ok.isDataEffective && !ok.isShowUnEffective)
    }
}
