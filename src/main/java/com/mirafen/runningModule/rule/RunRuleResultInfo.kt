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
     * Equality looks only at flag; null or another type makes the cast throw.
     */
    override fun equals(other: Any?): Boolean {
        return flag.equals((other as RunRuleResultInfo).flag)
    }
}
