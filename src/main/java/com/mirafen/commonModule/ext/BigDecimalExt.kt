/*
 * Wraps numbers and strings as BigDecimal. The String form throws NumberFormatException on
 * malformed input.
 */
package com.mirafen.commonModule.ext

import java.math.BigDecimal

/**
 * 基本类型转为BigDecimal类型
 */
fun Int.toBigDecimal(): BigDecimal = BigDecimal.valueOf(this.toLong())
fun Long.toBigDecimal(): BigDecimal = BigDecimal.valueOf(this)
fun Double.toBigDecimal(): BigDecimal = BigDecimal.valueOf(this)
fun String.toBigDecimal(): BigDecimal = BigDecimal(this)
