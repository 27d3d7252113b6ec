package com.mirafen.runningModule.rule

/**
 * 跑步规则结果集
 */
data class RunRuleResultInfo (
    var flag: Float,
    var msg: String,
    var millisUntilFinishTime: Long,
    var mediaResId: Int
){
    /**
     * Equality and the hash look only at flag; null or another type is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is RunRuleResultInfo && flag.equals(other.flag)
    }

    override fun hashCode(): Int {
        return flag.hashCode()
    }
}
