/*
 * Room type converters that map BigDecimal to Double and back. Digits beyond Double precision are
 * lost when a value is stored.
 */
package com.mirafen.runningModule.db

import androidx.room.TypeConverter
import java.math.BigDecimal

class BigDecimalConverter {

    @TypeConverter
    fun revertBigDecimal(value: Double): BigDecimal {
        return BigDecimal.valueOf(value)
    }

    @TypeConverter
    fun converterDate(value: BigDecimal): Double {
        return value.toDouble()
    }
}
