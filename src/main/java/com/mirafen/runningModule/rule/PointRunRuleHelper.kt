/*
 * Checks each real-time running snapshot against server-supplied pace, step, distance and time
 * limits, and keeps a priority-ordered set of prompt rules, each with a message and a raw sound
 * resource. getPointRunRules is the only entry point: it records the remaining time, expires
 * short-lived notices, runs every check in a fixed order, then returns the top three entries. The
 * checks share ruleInfoMap, which persists between calls, so each check adds or removes entries
 * based on what earlier calls left there. Ages are measured on the countdown
 * millisUntilFinishTime, so a rule's age is its stored value minus the current one.
 */
package com.mirafen.runningModule.rule

import com.mirafen.runningModule.R
import com.mirafen.runningModule.bean.RunRealTimeInfo
import java.math.BigDecimal
import java.util.TreeMap

/**
 * 点位跑跑步规则辅助类，用于处理跑步规则
 */
class PointRunRuleHelper(var serRule: ServerRuleCondition) {
    /**
     * Each float is both a rule id and its priority, because the map sorts larger keys first; for
     * example 13.1 (5 minutes left) ranks above 12 (clock-in), which ranks above 4.1 (slow steps).
     */
    companion object {
        private const val TAG = "PointRunRuleHelper"

        private const val RULE_5MIN = 13.1f//5分钟
        private const val RULE_15MIN = 13.2f//15分钟
        private const val RULE_30MIN = 13.3f//30分钟

        private const val RULE_STEP_SLOW = 4.1f//步频慢
        private const val RULE_STEP_FAST = 4.2f//步频快

        private const val RULE_SPEED_FAST = 5.1f//配速快
        private const val RULE_SPEED_SLOW = 5.2f//配速慢
        private const val RULE_GPS_RANGE_OUT = 6f//围栏警告
        private const val RULE_CUR_MAX_DISTANCE = 7.1f//超出单次最大里程
        private const val RULE_CUR_MIN_DISTANCE = 7.2f//单次跑步完成

        private const val RULE_WEEK_DISTANCE = 8.1f//周里程
        private const val RULE_DAILY_DISTANCE = 8.2f//日里程

        private const val RULE_STEP_NORMAL = 9f//步频正常
        private const val RULE_SPEED_NORMAL = 10f//配速正常
        private const val RULE_GPS_RANGE_IN = 11f//回到围栏
        private const val RULE_CLOCK_IN_POINT = 12f//打卡点
        /**
         * This is in milliseconds and is compared against drops in the remaining-time countdown,
         * not against wall-clock time.
         */
        private const val TIME_OUT = 10 * 1000//规则消失时间
    }

    /**
     * 用来保存跑步规则信息的Map，根据优先级自动从大到小排列
     */
    private val ruleInfoMap = TreeMap<Float, RunRuleResultInfo> { f1, f2 -> f2.compareTo(f1) }

    /**
     * 上一次经过的打卡点的纬经度
     */
    private val lastCheckInPointLatLngArray = ArrayList<String>()

    /**
     * 记录一次性规则的缓存，防止一次性规则的频繁产生
     */
    private val oneTimeCacheRules = LinkedHashSet<Float>()

    /**
     * Holds the remaining time from the current call; dismissRuleByTime reads it, so it must be
     * assigned before that method runs.
     */
    private var lastMillisUntilFinishTime = 0L

    /**
     * 开始计算规则，返回规则结果集
     */
    fun getPointRunRules(info: RunRealTimeInfo): ArrayList<RunRuleResultInfo> {
        lastMillisUntilFinishTime = info.millisUntilFinishTime
        // Expiry runs before the checks, so a notice that has just lapsed no longer blocks the
        // pace and step checks on the same call.
        dismissRuleByTime() // 根据时间消失规则
        ruleTime(info)
        ruleSignPoint(info)
        ruleGps(info)
        ruleAveragePace(info) // 平均配速
        ruleStep(info) // 步频
        ruleDistance(info) // 评估里程
        val lastResultInfos = ArrayList<RunRuleResultInfo>()
        val size = ruleInfoMap.size
        if (size <= 0) {
            return lastResultInfos
        }
        // Keys iterate in descending order, so only the three highest-priority rules are returned.
        // For keys 13.1, 12, 7.2 and 4.1 the result is 13.1, 12, 7.2. Returned rules stay in the
        // map and come back on every call until a check removes them.
        val tempKeys = ruleInfoMap.keys
        for (i in 0 until size) {//对规则集进行遍历
            if (i < 3) {//只要前三个规则
                val ruleResultInfo = ruleInfoMap[tempKeys.elementAt(i)]//按照顺序获取
                if (ruleResultInfo != null) {
                    lastResultInfos.add(ruleResultInfo)
                }
            }
        }
        return lastResultInfos
    }

    /**
     * 10秒到期清除
     */
    private fun dismissRuleByTime() {
        // Only these four recovery and clock-in notices expire here; the other rules stay until
        // their own check replaces or removes them.
        if (ruleInfoMap.containsKey(RULE_SPEED_NORMAL)) {
            ruleInfoMap[RULE_SPEED_NORMAL]?.let {
                // The countdown falls over time, so stored minus current gives the rule's age. For
                // example, stored 600000 and current 589000 gives 11000, which is at least 10000,
                // so the rule is removed.
                if (it.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT.toLong()) {
                    ruleInfoMap.remove(RULE_SPEED_NORMAL)
                }
            }
        }

        ruleInfoMap[RULE_STEP_NORMAL]?.let {
            if (it.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT.toLong()) {
                ruleInfoMap.remove(RULE_STEP_NORMAL)
            }
        }

        ruleInfoMap[RULE_GPS_RANGE_IN]?.let {
            if (it.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT.toLong()) {
                ruleInfoMap.remove(RULE_GPS_RANGE_IN)
            }
        }

        ruleInfoMap[RULE_CLOCK_IN_POINT]?.let {
            if (it.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT.toLong()) {
                ruleInfoMap.remove(RULE_CLOCK_IN_POINT)
            }
        }
    }

    /**
     * 剩余时间语音提示
     */
    private fun ruleTime(runRealTimeInfo: RunRealTimeInfo) {
        val millisUntilFinishTime = runRealTimeInfo.millisUntilFinishTime
        // The buckets do not overlap; zero, negative values or anything above 1800000 add nothing.
        // For example, 600000 falls in the 15-minute bucket. A bucket's rule is only re-checked
        // for expiry while the countdown stays inside that bucket.
        when (millisUntilFinishTime) {
            in 1L..300000L -> {//五分钟
                //语音提示
                buildOneTimeRule(RULE_5MIN, "距离跑步有效时间结束还剩5分钟", millisUntilFinishTime, R.raw.time_5min)
            }
            in 300001L..900000L -> {//15分钟
                //语音提示
                buildOneTimeRule(RULE_15MIN, "距离跑步有效时间结束还剩15分钟", millisUntilFinishTime, R.raw.time_15min)
            }
            in 900001L..1800000L -> {//30分钟
                //语音提示
                buildOneTimeRule(RULE_30MIN, "距离跑步有效时间结束还剩30分钟", millisUntilFinishTime, R.raw.time_30min)
            }
        }
    }

    /**
     * A new check-in is detected only when the incoming list is longer than the stored copy. If
     * the list shrinks, nothing changes, and later growth must exceed the older, larger size.
     */
    private fun ruleSignPoint(runRealTimeInfo: RunRealTimeInfo) {
        val signPointIndexArray = runRealTimeInfo.signPointIndexArray
        if (signPointIndexArray != null && lastCheckInPointLatLngArray.size < signPointIndexArray.size) {
            if (!ruleInfoMap.containsKey(RULE_CLOCK_IN_POINT)) {
                ruleInfoMap[RULE_CLOCK_IN_POINT] = RunRuleResultInfo(RULE_CLOCK_IN_POINT, "点位打卡成功", runRealTimeInfo.millisUntilFinishTime, R.raw.point_sign_success)
            }
            // The copy is refreshed even when a clock-in notice is still showing, so a second
            // check-in within that notice's 10 seconds adds no separate entry.
            lastCheckInPointLatLngArray.clear()
            lastCheckInPointLatLngArray.addAll(signPointIndexArray)
        }
    }

    /**
     * 是否在围栏内
     */
    private fun ruleGps(runRealTimeInfo: RunRealTimeInfo) {
        // A return notice is produced only on the transition from outside to inside; staying
        // inside with no out-of-fence rule changes nothing.
        if (runRealTimeInfo.isFence) {//围栏内
            if (ruleInfoMap.containsKey(RULE_GPS_RANGE_OUT)) {//存在围栏外的规则
                ruleInfoMap[RULE_GPS_RANGE_IN] = RunRuleResultInfo(RULE_GPS_RANGE_IN, "回到规定跑步范围", runRealTimeInfo.millisUntilFinishTime, R.raw.gps_range_in)
                //由围栏外 回到 围栏内
                //移除围栏外规则
                ruleInfoMap.remove(RULE_GPS_RANGE_OUT)
            }
            //正常不做任何处理
        } else {//已出围栏
            if (ruleInfoMap.containsKey(RULE_GPS_RANGE_IN)) {
                ruleInfoMap.remove(RULE_GPS_RANGE_IN)
            }
            // This is rewritten on every call while outside, which keeps its timestamp current; no
            // timer removes it, only re-entering the fence does.
            ruleInfoMap[RULE_GPS_RANGE_OUT] = RunRuleResultInfo(RULE_GPS_RANGE_OUT, "已超出规定跑步范围", runRealTimeInfo.millisUntilFinishTime, R.raw.gps_range_out)
        }
    }

    /**
     * A smaller pace value means faster running, so a value below serMinPace raises the fast rule.
     * Fast and slow exclude each other. While a normal-pace notice lives, up to 10 seconds, no new
     * fast or slow rule is raised. A normal notice appears only when leaving a fast or slow state.
     */
    private fun ruleAveragePace(runRealTimeInfo: RunRealTimeInfo) {
        // Reads the var property once, so every comparison in this call uses the same rule object.
        val serRule = serRule
        // A non-positive pace is treated as no data yet, and the existing pace rules are left as
        // they are.
        if (runRealTimeInfo.averagePace <= 0) return
        when {
            runRealTimeInfo.averagePace < serRule.serMinPace -> {
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL) && !ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                    if (ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                        //本次配速过快
                        ruleInfoMap.remove(RULE_SPEED_SLOW)
                    }
                    ruleInfoMap[RULE_SPEED_FAST] = RunRuleResultInfo(RULE_SPEED_FAST, "平均配速过快，超过学校规定配速",
                            runRealTimeInfo.millisUntilFinishTime, R.raw.speed_fast)
                }
            }
            runRealTimeInfo.averagePace > serRule.serMaxPace -> {
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL) && !ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                    if (ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                        //移除配速过快规则
                        ruleInfoMap.remove(RULE_SPEED_FAST)
                    }
                    //本次配速过慢
                    ruleInfoMap[RULE_SPEED_SLOW] = RunRuleResultInfo(RULE_SPEED_SLOW, "平均配速过慢，低于学校规定配速",
                            runRealTimeInfo.millisUntilFinishTime, R.raw.speed_slow)
                }
            }
            else -> {
                //配速正常
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL)) {
                    //当配速正常时，如果之前有配速过快
                    if (ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                        ruleInfoMap[RULE_SPEED_NORMAL] = RunRuleResultInfo(RULE_SPEED_NORMAL, "平均配速正常，回到学校规定范围",
                                runRealTimeInfo.millisUntilFinishTime, R.raw.speed_normal)
                        //移除配速过快规则
                        ruleInfoMap.remove(RULE_SPEED_FAST)
                    } else if (ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                        ruleInfoMap[RULE_SPEED_NORMAL] = RunRuleResultInfo(RULE_SPEED_NORMAL, "平均配速正常，回到学校规定范围",
                                runRealTimeInfo.millisUntilFinishTime, R.raw.speed_normal)
                        //移除配速过慢规则
                        ruleInfoMap.remove(RULE_SPEED_SLOW)
                    }
                }
            }
        }
    }

    /**
     * This mirrors the pace check, but a value below the minimum means slow here. The guard tests
     * stepCount while the comparisons use stepMinute.
     */
    private fun ruleStep(runRealTimeInfo: RunRealTimeInfo) {
        val serRule = serRule
        if (runRealTimeInfo.stepCount <= BigDecimal.ZERO) return
        when {
            runRealTimeInfo.stepMinute < serRule.serMinStepMinute -> {
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL) && !ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_FAST)) {//移除步频过快
                        ruleInfoMap.remove(RULE_STEP_FAST)
                    }
                    //本次步频过慢
                    ruleInfoMap[RULE_STEP_SLOW] = RunRuleResultInfo(RULE_STEP_SLOW, "平均步频过慢，低于学校规定步频",
                            runRealTimeInfo.millisUntilFinishTime, R.raw.step_slow)
                }
            }
            runRealTimeInfo.stepMinute > serRule.serMaxStepMinute -> {
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL) && !ruleInfoMap.containsKey(RULE_STEP_FAST)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                        //移除步频过慢
                        ruleInfoMap.remove(RULE_STEP_SLOW)
                    }
                    //本次步频过快
                    ruleInfoMap[RULE_STEP_FAST] = RunRuleResultInfo(RULE_STEP_FAST, "平均步频过快，超过学校规定步频",
                            runRealTimeInfo.millisUntilFinishTime, R.raw.step_fast)
                }
            }
            else -> {
                //正常步频
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                        //移除步频过慢
                        ruleInfoMap[RULE_STEP_NORMAL] = RunRuleResultInfo(RULE_STEP_NORMAL, "平均步频正常，回到学校规定范围",
                                runRealTimeInfo.millisUntilFinishTime, R.raw.step_normal)

                        ruleInfoMap.remove(RULE_STEP_SLOW)
                    } else if (ruleInfoMap.containsKey(RULE_STEP_FAST)) {
                        ruleInfoMap[RULE_STEP_NORMAL] = RunRuleResultInfo(RULE_STEP_NORMAL, "平均步频正常，回到学校规定范围",
                                runRealTimeInfo.millisUntilFinishTime, R.raw.step_normal)
                        //移除步频过快
                        ruleInfoMap.remove(RULE_STEP_FAST)
                    }
                }
            }
        }
    }

    /**
     * 评估周里程、日里程和单次里程情况
     */
    private fun ruleDistance(runRealTimeInfo: RunRealTimeInfo) {
        // Nothing here removes the weekly or daily limit rules, so at most one of them is ever
        // added per helper instance.
        val serRule = serRule
        if (!ruleInfoMap.containsKey(RULE_WEEK_DISTANCE) && !ruleInfoMap.containsKey(RULE_DAILY_DISTANCE)) {//若不存在上限情况
            //评估当日里程情况:1.当日里程达到上限  2.当周里程达到上限
            if ((runRealTimeInfo.gpsTotalDistance + serRule.weekDistance) >= serRule.serWeekDistance) {//当周里程情况
                ruleInfoMap[RULE_WEEK_DISTANCE] = RunRuleResultInfo(RULE_WEEK_DISTANCE, "每周有效里程达到上限", runRealTimeInfo.millisUntilFinishTime, R.raw.week_distance)
            } else {
                //当日里程情况
                if (runRealTimeInfo.gpsTotalDistance >= serRule.serDailyDistance) {
                    ruleInfoMap[RULE_DAILY_DISTANCE] = RunRuleResultInfo(RULE_DAILY_DISTANCE, "每日有效里程达到上限", runRealTimeInfo.millisUntilFinishTime, R.raw.daily_distance)
                }
            }
        }
        // Both values must be set in the server rule; if either is null, !! throws a
        // NullPointerException.
        val curMin: BigDecimal = serRule.serCurMinDistance!!
        val curMax: BigDecimal = serRule.serCurMaxDistance!!
        val currentDistance: BigDecimal = runRealTimeInfo.gpsTotalDistance
        //评估单次里程情况:1.在最小和最大里程范围 2.超出最大里程范围
        if (currentDistance >= curMin && currentDistance <= curMax) {
            ruleInfoMap[RULE_CUR_MIN_DISTANCE] = RunRuleResultInfo(RULE_CUR_MIN_DISTANCE, "已完成每次最小有效里程", runRealTimeInfo.millisUntilFinishTime, R.raw.cur_min_distance)
            if (ruleInfoMap.containsKey(RULE_CUR_MAX_DISTANCE)) {
                //移除超出最大单次里程
                ruleInfoMap.remove(RULE_CUR_MAX_DISTANCE)
            }
        } else if (runRealTimeInfo.gpsTotalDistance > curMax) {
            //超过单次最大里程
            ruleInfoMap[RULE_CUR_MAX_DISTANCE] = RunRuleResultInfo(RULE_CUR_MAX_DISTANCE, "已完成每次最大有效里程", runRealTimeInfo.millisUntilFinishTime, R.raw.cur_max_distance)
            if (ruleInfoMap.containsKey(RULE_CUR_MIN_DISTANCE)) {
                ruleInfoMap.remove(RULE_CUR_MIN_DISTANCE)
            }
        }
    }

    /**
     * 构建一次规则，为一次规则存入缓存
     */
    private fun buildOneTimeRule(flag: Float, msg: String, millisUntilFinishTime: Long, mp3Id: Int) {
        // On the first call for a flag, the rule is stored and the flag is cached for good. Later
        // calls remove the rule once it is 10 seconds old. Because the cache is never cleared, the
        // same flag can never be shown again by this instance.
        if (!oneTimeCacheRules.contains(flag)) {
            ruleInfoMap[flag] = RunRuleResultInfo(flag, msg, millisUntilFinishTime, mp3Id)
            oneTimeCacheRules.add(flag)
        } else {//已经处理过了,规则定时消失
            ruleInfoMap[flag]?.let {
                if (it.millisUntilFinishTime - millisUntilFinishTime >= TIME_OUT.toLong()) {
                    //规则存在超过10秒，移除规则
                    ruleInfoMap.remove(flag)
                }
            }
        }
    }
}
