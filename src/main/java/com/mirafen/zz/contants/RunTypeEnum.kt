/*
 * Maps each run mode to a display title and an integer code, with lookups by either value that
 * fall back to FREE when nothing matches.
 */
package com.mirafen.zz.contants

enum class RunTypeEnum(var title: String, var type: Int) {
    FREE("自由跑", 0),
    RANGE("范围跑", 1),
    POINT("定点跑", 2);


    companion object {
        /**
         * Scans every value and returns the match, so an unknown code such as 5 returns FREE
         * rather than failing.
         */
        fun getEnumType(type: Int): RunTypeEnum {
            var returnEnum: RunTypeEnum = FREE
            values().forEach {
                if (it.type == type) {
                    returnEnum = it
                }
            }
            return returnEnum
        }

        fun getEnumType(title: String): RunTypeEnum {
            var returnEnum: RunTypeEnum = FREE
            values().forEach {
                if (it.title == title) {
                    returnEnum = it
                }
            }
            return returnEnum
        }
    }
}
