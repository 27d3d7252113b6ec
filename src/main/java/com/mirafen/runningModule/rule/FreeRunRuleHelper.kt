/*
 * Turns periodic running snapshots into at most three result entries, each carrying a rule code, a
 * message, the remaining time and an audio resource id. getFreeRunRules is the only entry point.
 * It limits work to one pass per 5 s of countdown, expires stale normal prompts, then runs the
 * time, pace, step and distance checks. Each check adds or removes entries in the shared
 * ruleInfoMap, and entries persist across calls, so a warning is returned again on each call until
 * a later check replaces or removes it. Time is compared through millisUntilFinishTime, which the
 * throttle treats as counting down.
 */
package com.mirafen.runningModule.rule

import com.mirafen.runningModule.R
import com.mirafen.runningModule.bean.RunRealTimeInfo
import java.math.BigDecimal
import java.util.TreeMap

/**
 * 自由跑规则Helper
 */
class FreeRunRuleHelper(var serRule: ServerRuleCondition) {
    companion object {
        private const val TAG = "FreeRunRuleUtils"
        /**
         * Lifetime in ms of normal prompts and one-time warnings, measured as the drop in
         * millisUntilFinishTime since the entry was stored.
         */
        private const val TIME_OUT = 10 * 1000

        /**
         * Rule codes double as priorities: ruleInfoMap sorts keys descending, so the 13.x time
         * warnings come before 12 and 11, then 10.x, 9.x, 7.x and 6.x.
         */
        private const val RULE_5MIN = 13.1f
        private const val RULE_15MIN = 13.2f
        private const val RULE_30MIN = 13.3f

        private const val RULE_SPEED_FAST = 7.1f
        private const val RULE_SPEED_SLOW = 7.2f
        private const val RULE_STEP_FAST = 6.2f
        private const val RULE_STEP_SLOW = 6.1f
        private const val RULE_CUR_MAX_DISTANCE = 9.1f
        private const val RULE_CUR_MIN_DISTANCE = 9.2f
        private const val RULE_DAILY_DISTANCE = 10.2f
        private const val RULE_WEEK_DISTANCE = 10.1f
        private const val RULE_STEP_NORMAL = 11f
        private const val RULE_SPEED_NORMAL = 12f

    }

    /**
     * Remaining time at the last accepted call; 0 means no call yet, which disables the throttle.
     */
    private var lastMillisUntilFinishTime: Long = 0
    /**
     * The reversed comparator keeps the highest rule code first, which getFreeRunRules relies on
     * when it takes the first three keys.
     */
    private val ruleInfoMap = TreeMap<Float, RunRuleResultInfo> { o1, o2 ->
        o2.compareTo(o1)
    }
    /**
     * Codes of one-time rules already issued; the set is never cleared, so each time warning is
     * added at most once per helper instance.
     */
    private var oneTimeCacheRules = LinkedHashSet<Float>()

    fun getFreeRunRules(info: RunRealTimeInfo): ArrayList<RunRuleResultInfo>? {
        //距离上次检查时间太近，则直接返回
        if (lastMillisUntilFinishTime != 0L && (lastMillisUntilFinishTime - info.millisUntilFinishTime < 5000)
        ) {
            // Example: with last 600000 and now 596000 the drop is 4000 < 5000, so the call
            // returns null; at 595000 it proceeds.
            return null
        }
        lastMillisUntilFinishTime = info.millisUntilFinishTime
        // Expiry runs before the checks, so a normal prompt older than 10 s stops blocking fast or
        // slow warnings in this same pass.
        dismissRuleByTime()
        //时间
        ruleTime(info)
        //速度(平均)
        ruleAveragePace(info)
        //步频
        ruleStep(info)
        //距离
        ruleDistance(info)
        // Takes up to three entries in descending key order. An empty list, rather than null,
        // means the pass ran but no rule is active.
        val result = arrayListOf<RunRuleResultInfo>()
        if (ruleInfoMap.size > 0) {
            val set = ruleInfoMap.keys
            var i = 0
            val size = set.size
            if (size > 0) {
                do {
                    if (i < 3) {
                        ruleInfoMap[set.elementAt(i)]?.also {
                            result.add(it)
                        }
                    }
                    i++
                } while (i < size)
            }
        }
        return result
    }

    private fun dismissRuleByTime() {
        if (ruleInfoMap.containsKey(RULE_SPEED_NORMAL)) {
            // Example: a normal entry stored at 600000 is removed once lastMillisUntilFinishTime
            // is 590000 or lower.
            if (ruleInfoMap.getValue(RULE_SPEED_NORMAL).millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT) {
                ruleInfoMap.remove(RULE_SPEED_NORMAL)
            }
        }
        if (ruleInfoMap.containsKey(RULE_STEP_NORMAL)) {
            if (ruleInfoMap.getValue(RULE_STEP_NORMAL).millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT) {
                ruleInfoMap.remove(RULE_STEP_NORMAL)
            }
        }
    }

    private fun ruleTime(info: RunRealTimeInfo) {
        //设置时间的规则
        val millisUntilFinishTime = info.millisUntilFinishTime
        // The ranges are inclusive ms. For example, 1,000,000 falls in 900001..1800000 and gives
        // the 30-minute rule, while 0 or anything above 1,800,000 gives none.
        if (millisUntilFinishTime in 1..300000) {
            buildOneTimeRule(RULE_5MIN, "距离跑步有效时间结束还剩5分钟", millisUntilFinishTime, R.raw.time_5min)
        } else if (millisUntilFinishTime in 300001..900000) {
            buildOneTimeRule(RULE_15MIN, "距离跑步有效时间结束还剩15分钟", millisUntilFinishTime, R.raw.time_15min)
        } else if (millisUntilFinishTime in 900001..1800000) {
            buildOneTimeRule(RULE_30MIN, "距离跑步有效时间结束还剩30分钟", millisUntilFinishTime, R.raw.time_30min)
        }
    }

    /**
     * 跑步的平均配速
     */
    private fun ruleAveragePace(info: RunRealTimeInfo) {
        val serRule = this.serRule
        // A pace of 0 or less skips the check. A value below serMinPace is reported as too fast,
        // and one above serMaxPace as too slow.
        if (info.averagePace > 0) {
            if (info.averagePace < serRule.serMinPace) {
                // A warning is not re-added while one of the same kind exists, so its stored time
                // stays unchanged, or while a normal prompt is still within its 10 s. Switching
                // direction replaces the opposite warning.
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL) && !ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                    if (ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                        ruleInfoMap.remove(RULE_SPEED_SLOW)
                    }
                    ruleInfoMap[RULE_SPEED_FAST] = RunRuleResultInfo(
                        RULE_SPEED_FAST,
                        "平均配速过快，超过学校规定配速",
                        info.millisUntilFinishTime,
                        R.raw.speed_fast
                    )
                }
            } else if (info.averagePace > serRule.serMaxPace) {
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL) && !ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                    if (ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                        ruleInfoMap.remove(RULE_SPEED_FAST)
                    }
                    ruleInfoMap[RULE_SPEED_SLOW] = RunRuleResultInfo(
                        RULE_SPEED_SLOW,
                        "平均配速过慢，低于学校规定配速",
                        info.millisUntilFinishTime,
                        R.raw.speed_slow
                    )
                }
            } else {
                // Normal is reported only on recovery from a fast or slow warning; an in-range
                // pace with no earlier warning adds nothing.
                if (!ruleInfoMap.containsKey(RULE_SPEED_NORMAL)) {
                    if (ruleInfoMap.containsKey(RULE_SPEED_FAST)) {
                        ruleInfoMap[RULE_SPEED_NORMAL] = RunRuleResultInfo(
                            RULE_SPEED_NORMAL,
                            "平均配速正常，回到学校规定范围",
                            info.millisUntilFinishTime,
                            R.raw.speed_normal
                        )
                        ruleInfoMap.remove(RULE_SPEED_FAST)
                    } else if (ruleInfoMap.containsKey(RULE_SPEED_SLOW)) {
                        ruleInfoMap[RULE_SPEED_NORMAL] = RunRuleResultInfo(
                            RULE_SPEED_NORMAL,
                            "平均配速正常，回到学校规定范围",
                            info.millisUntilFinishTime,
                            R.raw.speed_normal
                        )
                        ruleInfoMap.remove(RULE_SPEED_SLOW)
                    }
                }
            }
        }
    }

    /**
     * 跑步的实时步频是否正常
     */
    private fun ruleStep(info: RunRealTimeInfo) {
        val serRule = this.serRule
        // stepCount is a BigDecimal, so it is compared with BigDecimal.ZERO; with no steps the
        // step check is skipped.
        if (info.stepCount > BigDecimal.ZERO) {
            // Follows the same scheme as the pace check, except that a low stepMinute is slow and
            // a high one is fast.
            if (info.stepMinute < serRule.serMinStepMinute) {
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL) && !ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_FAST)) {
                        ruleInfoMap.remove(RULE_STEP_FAST)
                    }
                    ruleInfoMap[RULE_STEP_SLOW] = RunRuleResultInfo(
                        RULE_STEP_SLOW,
                        "平均步频过慢，低于学校规定步频",
                        info.millisUntilFinishTime,
                        R.raw.step_slow
                    )
                }
            } else if (info.stepMinute > serRule.serMaxStepMinute) {
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL) && !ruleInfoMap.containsKey(RULE_STEP_FAST)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                        ruleInfoMap.remove(RULE_STEP_SLOW)
                    }
                    ruleInfoMap[RULE_STEP_FAST] = RunRuleResultInfo(
                        RULE_STEP_FAST,
                        "平均步频过快，超过学校规定步频",
                        info.millisUntilFinishTime,
                        R.raw.step_fast
                    )
                }
            } else {
                if (!ruleInfoMap.containsKey(RULE_STEP_NORMAL)) {
                    if (ruleInfoMap.containsKey(RULE_STEP_SLOW)) {
                        ruleInfoMap[RULE_STEP_NORMAL] = RunRuleResultInfo(
                            RULE_STEP_NORMAL,
                            "平均步频正常，回到学校规定范围",
                            info.millisUntilFinishTime,
                            R.raw.step_normal
                        )
                        ruleInfoMap.remove(RULE_STEP_SLOW)
                    } else if (ruleInfoMap.containsKey(RULE_STEP_FAST)) {
                        ruleInfoMap[RULE_STEP_NORMAL] = RunRuleResultInfo(
                            RULE_STEP_NORMAL,
                            "平均步频正常，回到学校规定范围",
                            info.millisUntilFinishTime,
                            R.raw.step_normal
                        )
                        ruleInfoMap.remove(RULE_STEP_FAST)
                    }
                }
            }
        }
    }

    /**
     * 跑步距离相关信息
     */
    private fun ruleDistance(info: RunRealTimeInfo) {
        val serRule = this.serRule
        // Week and daily entries are never removed here, so once either is set neither limit is
        // checked again. Week wins when both are reached. Example: weekDistance 8 plus
        // gpsTotalDistance 2.5 is 10.5, which is at least serWeekDistance 10, so the week entry is
        // added.
        if (!ruleInfoMap.containsKey(RULE_WEEK_DISTANCE) && !ruleInfoMap.containsKey(RULE_DAILY_DISTANCE)) {
            if (info.gpsTotalDistance + serRule.weekDistance >= serRule.serWeekDistance) {
                ruleInfoMap[RULE_WEEK_DISTANCE] =
                    RunRuleResultInfo(RULE_WEEK_DISTANCE, "每周有效里程达到上限", info.millisUntilFinishTime, R.raw.week_distance)
            } else if (info.gpsTotalDistance >= serRule.serDailyDistance) {
                ruleInfoMap[RULE_DAILY_DISTANCE] =
                    RunRuleResultInfo(RULE_DAILY_DISTANCE, "每日有效里程达到上限", info.millisUntilFinishTime, R.raw.daily_distance)
            }
        }

        // Both bounds must be non-null, or !! throws NullPointerException.
        val serCurMinDistance = serRule.serCurMinDistance!!
        val serCurMaxDistance = serRule.serCurMaxDistance!!
        val distance = info.gpsTotalDistance
        // Unlike the pace and step entries, these are overwritten on every in-range call, which
        // refreshes their stored time. A distance below the minimum leaves both untouched.
        if (distance >= serCurMinDistance && distance <= serCurMaxDistance) {
            ruleInfoMap[RULE_CUR_MIN_DISTANCE] =
                RunRuleResultInfo(RULE_CUR_MIN_DISTANCE, "已完成每次最小有效里程", info.millisUntilFinishTime, R.raw.cur_min_distance)
            if (ruleInfoMap.containsKey(RULE_CUR_MAX_DISTANCE)) {
                ruleInfoMap.remove(RULE_CUR_MAX_DISTANCE)
            }
        } else if (info.gpsTotalDistance > serCurMaxDistance) {
            ruleInfoMap[RULE_CUR_MAX_DISTANCE] =
                RunRuleResultInfo(RULE_CUR_MAX_DISTANCE, "已完成每次最大有效里程", info.millisUntilFinishTime, R.raw.cur_max_distance)
            if (ruleInfoMap.containsKey(RULE_CUR_MIN_DISTANCE)) {
                ruleInfoMap.remove(RULE_CUR_MIN_DISTANCE)
            }
        }
    }

    /**
     * The first call for a flag stores the entry and marks it issued. Later calls remove the entry
     * once remaining time has dropped 10 s below its stored value. This removal happens only while
     * the caller's remaining time is still in that flag's range.
     */
    private fun buildOneTimeRule(flag: Float, msg: String, millisUntilFinishTime: Long, mp3Id: Int) {
        if (!oneTimeCacheRules.contains(flag)) {
            ruleInfoMap[flag] = RunRuleResultInfo(flag, msg, millisUntilFinishTime, mp3Id)
            oneTimeCacheRules.add(flag)
        } else {
            if (ruleInfoMap.containsKey(flag)) {
                if (ruleInfoMap.getValue(flag).millisUntilFinishTime - millisUntilFinishTime >= TIME_OUT) {
                    ruleInfoMap.remove(flag)
                }
            }
        }
    }

}
