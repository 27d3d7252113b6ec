/*
 * Converts between epoch-millisecond timestamps and text using the SimpleDateFormat patterns
 * declared as constants. format and longToTime render in GMT+0. formatTime and parse use the
 * device's default time zone, so the two groups can disagree for the same instant. parse returns 0
 * when the text doesn't match.
 */
package com.mirafen.commonModule.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {

    const val FORMAT_HHMM = "HH:mm"

    const val FORMAT_HHMMSS = "HH:mm:ss"

    const val FORMAT_SU = "MMddHHmmyyyy.ss"

    const val FORMAT_YYYYMMDD = "yyyy-MM-dd"

    const val FORMAT_YYYYMMDD_1 = "yyyy.MM.dd"

    const val FORMAT_YYYYMMDD_2 = "yyyyMMdd"

    /**
     * Same pattern as FORMAT_YYYYMMDD.
     */
    const val FORMAT_YYYYMMDD_ = "yyyy-MM-dd"

    const val FORMAT_YYYYMMDDHHMM = "yyyy-MM-dd HH:mm"

    const val FORMAT_YYYYMMDDHHMMSS = "yyyy-MM-dd HH:mm:ss"

    const val FORMAT_MM_DD_HHMM = "MM/dd HH:mm"

    const val FORMAT_YYYYMM = "yyyy-MM"

    const val FORMAT_YYYY = "yyyy"

    /**
     * The digits are not pattern letters, so they are printed literally and the day always shows
     * as 01.
     */
    const val FORMAT_YYYYMM01 = "yyyy-MM-01"

    /**
     * 将时间戳转化为具体时间
     * date：传入的时间戳
     * formatStr：将时间戳转化成什么格式
     */
    fun format(date: Long, formatStr: String): String {
        val simpleDateFormat = SimpleDateFormat(formatStr)
        // A fixed GMT+0 zone makes the output independent of the device, so 0 formats as
        // 1970-01-01 with FORMAT_YYYYMMDD.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
        return simpleDateFormat.format(Date(date))
    }

    /**
     * 将时间戳转化为具体时间
     * date：传入的时间戳
     * formatStr：将时间戳转化成什么格式
     */
    fun formatTime(date: Long, formatStr: String): String {
        // No zone is set, so the device default applies.
        var format = SimpleDateFormat(formatStr)
        return format.format(Date(date))
    }


    /**
     * 将一段时间转化为时间戳
     * str：需要转换的时间字符串
     * formatStr：这段时间是什么格式
     */
    fun parse(str: String, formatStr: String): Long {
        val format = SimpleDateFormat(formatStr)
        // 0 remains the result when parsing throws a ParseException.
        var time: Long = 0
        try {
            time = format.parse(str)!!.time
        } catch (e: ParseException) {
        }

        return time
    }

    fun longToTime(date: Long?): String {
        val sfDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        sfDate.timeZone = TimeZone.getTimeZone("GMT+0")
        // A null date throws here.
        return sfDate.format(Date(date!!))

    }
}
