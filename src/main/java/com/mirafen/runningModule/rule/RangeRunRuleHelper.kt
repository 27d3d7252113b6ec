/*
 * Turns each real-time running snapshot into at most three prompts, each pairing a text message
 * with a raw audio resource. Each call to getRangeRunRules records the snapshot's countdown, drops
 * prompts that have timed out, runs the time, GPS, pace, step and distance checks in that order,
 * and then reads ruleInfoMap from the highest key down. That map is the state all the checks
 * share. Each check decides transitions, such as fast to normal, by which flags are already
 * stored. oneTimeCacheRules stops a countdown prompt from being raised twice.
 */
package com.mirafen.runningModule.rule

import com.mirafen.runningModule.R
import com.mirafen.runningModule.bean.RunRealTimeInfo
import java.math.BigDecimal
import java.util.LinkedHashSet
import java.util.TreeMap

/**
 * serRule is a var, so the rule checks read whichever condition object is set when
 * getRangeRunRules runs.
 */
class RangeRunRuleHelper(var serRule:ServerRuleCondition) {

    /**
     * Keys are sorted in descending order, so the flag value acts as a priority. With 13.1, 7 and
     * 6.2 stored, iteration yields 13.1 first.
     */
    private val ruleInfoMap = TreeMap<Float,RunRuleResultInfo>{a,b-> b.compareTo(a)}
    /**
     * Flags of countdown prompts already raised. This file only ever adds to it, so each countdown
     * prompt appears at most once per helper instance.
     */
    private val oneTimeCacheRules = LinkedHashSet<Float>()

    /**
     * Countdown of the latest snapshot, which dismissRuleByTime measures stored prompts against.
     */
    private var lastMillisUntilFinishTime = 0L

    fun getRangeRunRules(info:RunRealTimeInfo): ArrayList<RunRuleResultInfo> {
        // This must be set before dismissRuleByTime, which reads it.
        lastMillisUntilFinishTime = info.millisUntilFinishTime
        //检索时候有需要消除的语音提示
        dismissRuleByTime()

        //应用规则
        ruleTime(info)
        ruleGps(info)
        ruleAveragePace(info)
        ruleStep(info)
        ruleDistance(info)

        //返回前三条
        val ruleList = arrayListOf<RunRuleResultInfo>()
        if(ruleInfoMap.size>0){
            val keys = ruleInfoMap.keys
            val size = keys.size
            if(size > 0){
                var index = 0
                // Walks the keys from the highest flag down and keeps only the first three
                // prompts. An empty map returns an empty list.
                while (index < size ){
                    if(index < 3){
                        ruleInfoMap.get(keys.elementAt(index))?.let {
                            ruleList.add(it)
                        }
                    }
                    index++
                }
            }
        }
        return ruleList
    }


    private fun dismissRuleByTime(){
        //配速恢复正常的提示，超过10秒后消除
        if(ruleInfoMap.containsKey(RULE_SPEED_NORMAL)){
            val ruleInfo = ruleInfoMap.get(RULE_SPEED_NORMAL)!!
            // millisUntilFinishTime counts down, so stored minus current is the elapsed time. For
            // example, stored 600000 and current 589000 gives 11000, which is at least 10000, so
            // the prompt is dropped.
            if(ruleInfo.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT){
                ruleInfoMap.remove(RULE_SPEED_NORMAL)
            }
        }

        //步频恢复正常的提示，超过10秒后消除
        if(ruleInfoMap.containsKey(RULE_STEP_NORMAL)){
            val ruleInfo = ruleInfoMap.get(RULE_STEP_NORMAL)!!
            if(ruleInfo.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT){
                ruleInfoMap.remove(RULE_STEP_NORMAL)
            }
        }

        //gps回到指定范围的提示，超过10秒后消除
        if(ruleInfoMap.containsKey(RULE_GPS_RANGE_IN)){
            val ruleInfo = ruleInfoMap.get(RULE_GPS_RANGE_IN)!!
            if(ruleInfo.millisUntilFinishTime - lastMillisUntilFinishTime >= TIME_OUT){
                ruleInfoMap.remove(RULE_GPS_RANGE_IN)
            }
        }

    }

    private fun ruleTime(info:RunRealTimeInfo){
        val curTime = info.millisUntilFinishTime
        // Buckets the countdown: 240000 ms falls in 1..300000 and raises the 5-minute prompt,
        // while 0 or anything above 1800000 matches no bucket.
        if( curTime in 1..5*60*1000){
            buildOneTimeRule(RULE_5MIN,"距离跑步有效时间结束还剩5分钟",curTime,R.raw.time_5min)
        }else if( curTime in (5*60*1000+1)..(15 * 60*1000)){
            buildOneTimeRule(RULE_15MIN,"距离跑步有效时间结束还剩15分钟",curTime,R.raw.time_15min)
        }else if( curTime in (15 * 60*1000+1)..(30 * 60*1000)){
            buildOneTimeRule(RULE_30MIN,"距离跑步有效时间结束还剩30分钟",curTime,R.raw.time_30min)
        }
    }

    private fun ruleGps(info:RunRealTimeInfo){

        // When isFence is true, an existing out-of-range prompt is swapped for the back-in-range
        // one; if none is stored, nothing is added.
        if(info.isFence){
            if(ruleInfoMap.containsKey(RULE_GPS_RANGE_OUT)){
                ruleInfoMap.put(RULE_GPS_RANGE_IN,RunRuleResultInfo(RULE_GPS_RANGE_IN,"回到规定跑步范围",info.millisUntilFinishTime,
                    R.raw.gps_range_in
                ))
                ruleInfoMap.remove(RULE_GPS_RANGE_OUT)
            }
        }else{
            if(ruleInfoMap.containsKey(RULE_GPS_RANGE_IN)){
                ruleInfoMap.remove(RULE_GPS_RANGE_IN)
            }
            // This is re-put on every out-of-fence snapshot, so its time keeps refreshing, and
            // dismissRuleByTime never expires it.
            ruleInfoMap.put(RULE_GPS_RANGE_OUT,RunRuleResultInfo(RULE_GPS_RANGE_OUT,"已超出规定跑步范围",info.millisUntilFinishTime,
                R.raw.gps_range_out
            ))
        }

    }

    private fun ruleAveragePace(info:RunRealTimeInfo){
        val serRule = this.serRule
        // A non-positive average pace is treated as no data, and every pace prompt stays as it is.
        if(info.averagePace <= 0) return

        // A pace value below serMinPace counts as too fast, and one above serMaxPace as too slow.
        if(info.averagePace < serRule.serMinPace){
            // While a normal prompt is stored, new fast or slow prompts are held back until it
            // expires after 10 s. An existing fast prompt keeps its original time.
            if(ruleInfoMap.containsKey(RULE_SPEED_NORMAL) || ruleInfoMap.containsKey(RULE_SPEED_FAST)) return

            if(ruleInfoMap.containsKey(RULE_SPEED_SLOW)){
                ruleInfoMap.remove(RULE_SPEED_SLOW)
            }
            ruleInfoMap.put(RULE_SPEED_FAST,RunRuleResultInfo(RULE_SPEED_FAST,"平均配速过快，超过学校规定配速",info.millisUntilFinishTime,R.raw.speed_fast))
        }else if(info.averagePace > serRule.serMaxPace){
            if((ruleInfoMap.containsKey(RULE_SPEED_NORMAL) || ruleInfoMap.containsKey(RULE_SPEED_SLOW))){
                return
            }

            if(ruleInfoMap.containsKey(RULE_SPEED_FAST)){
                ruleInfoMap.remove(RULE_SPEED_FAST)
            }
            ruleInfoMap.put(RULE_SPEED_SLOW,RunRuleResultInfo(RULE_SPEED_SLOW,"平均配速过慢，低于学校规定配速",info.millisUntilFinishTime,R.raw.speed_slow))
        }else {

            if(ruleInfoMap.containsKey(RULE_SPEED_NORMAL))return

            // A normal prompt is only added as a transition from a stored fast or slow prompt. An
            // in-range pace with neither stored adds nothing.
            if(ruleInfoMap.containsKey(RULE_SPEED_FAST)){
                ruleInfoMap.put(RULE_SPEED_NORMAL,RunRuleResultInfo(RULE_SPEED_NORMAL,"平均配速正常，回到学校规定范围",info.millisUntilFinishTime,R.raw.speed_normal))
                ruleInfoMap.remove(RULE_SPEED_FAST)
            }else if(ruleInfoMap.containsKey(RULE_SPEED_SLOW)){
                ruleInfoMap.put(RULE_SPEED_NORMAL,RunRuleResultInfo(RULE_SPEED_NORMAL,"平均配速正常，回到学校规定范围",info.millisUntilFinishTime,R.raw.speed_normal))
                ruleInfoMap.remove(RULE_SPEED_SLOW)
            }

        }
    }

    private fun ruleStep(info: RunRealTimeInfo){
        val serRule = this.serRule

        // Snapshots with no counted steps are skipped, so step-rate prompts start only after the
        // first step.
        if(info.stepCount <= BigDecimal.ZERO) return

        // This mirrors the pace logic, but a low step rate counts as slow, and the same 10-second
        // normal hold-back applies.
        if(info.stepMinute < serRule.serMinStepMinute){
            if(ruleInfoMap.containsKey(RULE_STEP_NORMAL) || ruleInfoMap.containsKey(RULE_STEP_SLOW)){
                return
            }

            if(ruleInfoMap.containsKey(RULE_STEP_FAST)){
                ruleInfoMap.remove(RULE_STEP_FAST)
            }

            ruleInfoMap.put(RULE_STEP_SLOW,RunRuleResultInfo(RULE_STEP_SLOW,"平均步频过慢，低于学校规定步频",info.millisUntilFinishTime, R.raw.step_slow))
        }else if(info.stepMinute > serRule.serMaxStepMinute){

            if(ruleInfoMap.containsKey(RULE_STEP_NORMAL) || ruleInfoMap.containsKey(RULE_STEP_FAST)){
                return
            }

            if(ruleInfoMap.containsKey(RULE_STEP_SLOW)){
                ruleInfoMap.remove(RULE_STEP_SLOW)
            }

            ruleInfoMap.put(RULE_STEP_FAST,RunRuleResultInfo(RULE_STEP_FAST,"平均步频过快，超过学校规定步频",info.millisUntilFinishTime, R.raw.step_fast))
        }else{
            if(ruleInfoMap.containsKey(RULE_STEP_NORMAL)){
                return
            }

            if(ruleInfoMap.containsKey(RULE_STEP_SLOW)){
                ruleInfoMap.put(RULE_STEP_NORMAL,
                    RunRuleResultInfo(RULE_STEP_NORMAL,"平均步频正常，回到学校规定范围",info.millisUntilFinishTime,R.raw.step_normal))
                ruleInfoMap.remove(RULE_STEP_SLOW)
            }else if(ruleInfoMap.containsKey(RULE_STEP_FAST)){
                ruleInfoMap.put(RULE_STEP_NORMAL,
                    RunRuleResultInfo(RULE_STEP_NORMAL,"平均步频正常，回到学校规定范围",info.millisUntilFinishTime,R.raw.step_normal))
                ruleInfoMap.remove(RULE_STEP_FAST)
            }
        }
    }

    private fun ruleDistance(info: RunRealTimeInfo){
        val serRule = this.serRule

        //每周/每日有效里程是否达到上限
        if(!ruleInfoMap.containsKey(RULE_WEEK_DISTANCE) && !ruleInfoMap.containsKey(RULE_DAILY_DISTANCE)){
            if(info.effectiveDistance.add(serRule.weekDistance) >= serRule.serWeekDistance){
                ruleInfoMap.put(RULE_WEEK_DISTANCE,RunRuleResultInfo(RULE_WEEK_DISTANCE,"每周有效里程达到上限",info.millisUntilFinishTime,
                    R.raw.week_distance
                ))
            }else if(info.effectiveDistance >= serRule.serDailyDistance){
                ruleInfoMap.put(RULE_DAILY_DISTANCE,RunRuleResultInfo(RULE_DAILY_DISTANCE,"每日有效里程达到上限",info.millisUntilFinishTime,
                    R.raw.daily_distance
                ))
            }
        }

        // The !! operators throw NullPointerException when either bound is null. Earlier checks in
        // this call have already changed the map by then.
        val serCurMinDistance = serRule.serCurMinDistance!!
        val serCurMaxDistance = serRule.serCurMaxDistance!!

        //当次gps跑步里程满足最小有效里程， 则头不添加最大有效里程规则 ，
        //当次gps跑步里程高于最大有效里程 则头不添加最小有效里程规则
        if(info.gpsTotalDistance >= serCurMinDistance && info.gpsTotalDistance <= serCurMaxDistance){
            ruleInfoMap.put(RULE_CUR_MIN_DISTANCE,RunRuleResultInfo(RULE_CUR_MIN_DISTANCE,"已完成每次最小有效里程",info.millisUntilFinishTime,
                R.raw.cur_min_distance
            ))
            if(ruleInfoMap.containsKey(RULE_CUR_MAX_DISTANCE)){
                ruleInfoMap.remove(RULE_CUR_MAX_DISTANCE)
            }
        }else if(info.gpsTotalDistance > serRule.serCurMaxDistance ){
            ruleInfoMap.put(RULE_CUR_MAX_DISTANCE,RunRuleResultInfo(RULE_CUR_MAX_DISTANCE,"已完成每次最大有效里程",info.millisUntilFinishTime,
                R.raw.cur_max_distance
            ))
            if(ruleInfoMap.containsKey(RULE_CUR_MIN_DISTANCE)){
                ruleInfoMap.remove(RULE_CUR_MIN_DISTANCE)
            }
        }
    }

    /**
     * The first call for a flag stores the prompt and caches the flag. Later calls only drop the
     * stored prompt once 10 s have passed, for example stored 290000 and current 280000. After
     * that the flag is cached, so the prompt is never stored again.
     */
    private fun buildOneTimeRule(flag:Float,msg:String,millisUntilFinishTime:Long,mp3Id:Int){
        if(!oneTimeCacheRules.contains(flag)){
            ruleInfoMap.put(flag,RunRuleResultInfo(flag,msg,millisUntilFinishTime,mp3Id))
            oneTimeCacheRules.add(flag)
        }else{
            if(ruleInfoMap.containsKey(flag)){
                val info = ruleInfoMap.get(flag)!!
                if(info.millisUntilFinishTime - millisUntilFinishTime >= TIME_OUT){
                    ruleInfoMap.remove(flag)
                }
            }
        }
    }

    companion object{
        /**
         * Flags double as priorities in the descending map. For example, RULE_SPEED_NORMAL at 11
         * outranks RULE_GPS_RANGE_OUT at 7 when the first three are picked.
         */
        private const val RULE_SPEED_NORMAL = 11f
        private const val RULE_SPEED_FAST = 6.1f
        private const val RULE_SPEED_SLOW = 6.2f

        private const val RULE_STEP_NORMAL = 10f
        private const val RULE_STEP_FAST = 5.2f
        private const val RULE_STEP_SLOW = 5.1f

        private const val RULE_CUR_MIN_DISTANCE = 8.2f
        private const val RULE_CUR_MAX_DISTANCE = 8.1f
        private const val RULE_WEEK_DISTANCE = 9.1f
        private const val RULE_DAILY_DISTANCE = 9.2f

        private const val RULE_GPS_RANGE_IN = 12f
        private const val RULE_GPS_RANGE_OUT = 7f

        /**
         * The countdown flags are the largest values, so a stored countdown prompt is always
         * returned first.
         */
        private const val RULE_5MIN = 13.1f
        private const val RULE_15MIN = 13.2f
        private const val RULE_30MIN = 13.3f


        /**
         * The lifetime in milliseconds (10 s) of the normal, back-in-range and countdown prompts.
         */
        private const val TIME_OUT = 10*1000
        private const val TAG = "RangeRunRuleHelper"

    }
}
