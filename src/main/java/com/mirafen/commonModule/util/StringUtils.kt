/*
 * Converts strings to numbers, returning a fixed fallback instead of throwing, and treats blank
 * text or numeric text near zero as empty. It also cuts text to a display width, where printable
 * ASCII counts half and any other code point counts one. The multi-line subString calls the
 * single-line version repeatedly and removes each returned line, plus one following line break,
 * from the front of the input. listToString joins the non-empty entries with commas.
 */
package com.mirafen.commonModule.util

import android.text.TextUtils
import kotlin.math.min

object StringUtils {

    fun string2Int(data: String): Int {
        // A failed parse yields -1 here, while toInt yields 0.
        var res = -1
        try {
            res = data.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res
    }

    fun toInt(data: String): Int = try {
        data.toInt()
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    fun toLong(data: String): Long = try {
        data.toLong()
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }


    fun toFloat(data: String?): Float = if (data != null && data.isNotEmpty()) {
        try {
            data.toFloat()
        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    } else {
        0f
    }


    fun toDouble(data: String): Double = try {
        data.toDouble()
    } catch (e: Exception) {
        e.printStackTrace()
        0.0
    }


    fun isEmpty(data: String?): Boolean {
        // Spaces are removed first, so a blank string or " 0.0 " is empty; any number below
        // 0.00001, negatives included, also counts as empty, while non-numeric text does not.
        val newData = data?.replace(" ".toRegex(), "") ?: ""
        return if (TextUtils.isEmpty(newData)) {
            true
        } else {
            try {
                val d = java.lang.Double.parseDouble(newData)
                d < 0.00001
            } catch (e: Exception) {
                false
            }
        }
    }

    fun subString(input: String?, max: Int): String {
        var max = max
        // -1 means no width limit.
        if (max == -1) max = Integer.MAX_VALUE
        var maxCharCount = 0
        if (input != null && max > 0) {
            var count = 0f
            // The limit is checked before each code point is added, so it may be passed by one
            // step: with max 2 and "abcdef", counts go 0.5…2.5 and "abcde" is returned. A space
            // (32) counts as 1, and a line break ends the line without being included.
            for (i in 0 until input.codePointCount(0, input.length)) {
                val c = input.codePointAt(input.offsetByCodePoints(0, i))
                if (count > max) {
                    break
                }
                if (c > 32 && c <= 127) {
                    count += 0.5.toFloat()
                } else if (c == '\n'.toInt() || c == '\r'.toInt()) {
                    break
                } else {
                    count++
                }
                maxCharCount++
            }
        }
        // Offsets are taken in code points, so a surrogate pair is never split; null input gives
        // "".
        return input?.substring(0, input.offsetByCodePoints(0, maxCharCount)) ?: ""
    }

    fun subString(input: String, maxLine: Int, eachLineSize: Int): Array<String> {
        var input = input
        val result = ArrayList<String>()
        if (maxLine > 0) {
            var i = 0
            do {
                var ss = subString(input, eachLineSize)
                // When there is more than one line, the last allowed line gets "." appended.
                if (i == maxLine - 1 && i > 0) {
                    ss += "."
                }
                result.add(ss)
                // The min keeps substring in range when the appended "." makes ss longer than the
                // remaining input.
                val min = min(input.length, ss.length)
                input = input.substring(min)
                // Dropping one line break here lets the next round start on the next line; the
                // loop ends once the input is used up or maxLine lines exist, and maxLine <= 0
                // gives an empty array.
                if (input.startsWith("\r\n")) {
                    input = input.substring(2)
                } else if (input.startsWith("\r")) {
                    input = input.substring(1)
                } else if (input.startsWith("\n")) {
                    input = input.substring(1)
                }
                i++
            } while (input.isNotEmpty() && i < maxLine)
        }
        return result.toTypedArray()
    }

    /**
     * Null and empty both become "".
     */
    fun getString(s: String?): String = if (TextUtils.isEmpty(s)) "" else s!!

    fun listToString(stringList: List<String>?): String {
        val builder = StringBuilder()
        var returnString = ""
        if (stringList != null && !stringList.isEmpty()) {
            for (i in stringList.indices) {
                if (!TextUtils.isEmpty(stringList[i])) {
                    builder.append(stringList[i])
                    builder.append(",")
                }
            }
            val newString = builder.toString()
            if (newString.isNotEmpty()) {
                // The trailing comma is dropped, so ["a", "", "b"] gives "a,b".
                returnString = builder.substring(0, builder.length - 1)
            }
        }

        return returnString
    }
}
