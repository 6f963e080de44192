/*
 * Formatting and parsing helpers that turn Date and Calendar values into strings and back. The two
 * fixed patterns used by parseCachedDateTime and isSameDay are cached per thread. Every other
 * method builds a fresh SimpleDateFormat on each call. Parse failures print the stack trace and
 * return null rather than throwing. isSameDay depends on parseCachedDateTime to read its input
 * before it compares calendar days.
 */
package com.evrania.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtil {

    /**
     * SimpleDateFormat keeps mutable state while it works, so each thread gets its own instance of
     * this full date-time pattern instead of sharing one.
     */
    private val dateTimeFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        }
    }

    /**
     * This is the date-only counterpart, kept per thread in the same way; isSameDay formats both
     * sides with it so that times of day drop out.
     */
    private val dateFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd")
        }
    }

    fun currentTimestamp(): String {
        return System.currentTimeMillis().toString()
    }

    fun currentDateTimeCn(): String {
        return SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss").format(Date(System.currentTimeMillis()))
    }

    fun formatCalendar(cal: Calendar, dateFormat: String): String {
        return formatDate(cal.time, dateFormat)
    }

    fun formatNow(dateFormat: String): String {
        return formatDate(Date(), dateFormat)
    }

    fun formatDate(date: Date, dateFormat: String): String {
        return SimpleDateFormat(dateFormat).format(date)
    }


    /**
     * 给指定时间增加多少天
     */
    fun addDays(date: Date, days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Adds exact milliseconds, 86,400,000 per day, rather than calendar days. For example,
        // days = 2 adds 172,800,000 and a negative count moves backward; across a daylight-saving
        // change the local hour of the result shifts.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + days.toLong() * 24 * 3600 * 1000)
        return calendar.time
    }

    fun addDaysToCalendar(c: Calendar, days: Int): Calendar {
        val newCalendar = Calendar.getInstance()
        // The result is a new Calendar in the default zone and locale, so the caller's Calendar is
        // left unchanged.
        newCalendar.timeInMillis = c.timeInMillis + days.toLong() * 24 * 3600 * 1000
        return newCalendar
    }

    fun parseCalendar(dateString: String, dateFormat: String): Calendar? {
        val calendar = Calendar.getInstance()
        try {
            calendar.time = SimpleDateFormat(dateFormat).parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }

        return calendar
    }

    /**
     * 从日期字符串提取时间字符串。
     *
     * @param dateStr yyyy-MM-dd HH:mm
     * @return HH:mm or empty string if dateStr is null
     */
    fun extractTime(dateStr: String?): String {
        if (dateStr != null)
            // Reads fixed character positions. For input shaped like yyyy-MM-dd HH:mm, indexes 11
            // to 15 hold HH:mm. Input shorter than 16 characters throws
            // StringIndexOutOfBoundsException.
            return dateStr.substring(11, 16)
        else
            return ""
    }

    fun parseDateTime(date: String): Date? {
        // 格式化输入日期
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var parsed: Date? = null
        try {
            parsed = dateFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return parsed
    }

    fun isSameDay(sdate: String): Boolean {
        val date = parseCachedDateTime(sdate)
        val d1 = Date()

        if (date != null) {
            val f1 = dateFormat.get().format(d1) //当前时间
            val f2 = dateFormat.get().format(date) //之前时间
            // Both sides are reduced to yyyy-MM-dd text in the default time zone, so any two times
            // on the same local day match. Unparseable input falls through and returns false.
            if (f1 == f2) {
                return true //同一天
            }
        }

        return false //不同一天
    }

    fun parseCachedDateTime(sdate: String): Date? {
        // 格式化输入日期
        var date: Date? = null
        try {
            date = dateTimeFormat.get().parse(sdate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }
}
