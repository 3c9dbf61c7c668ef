/*
 * Turns epoch-millisecond timestamps into display strings in the phone's current time zone. It
 * covers clock times that follow the 24-hour setting, day names relative to today, durations
 * rounded up to whole minutes and English ordinals.
 */
package dev.dalritec

import android.content.Context
import android.text.format.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Fmt {
    /**
     * A getter, so the zone is read again on each use and a time-zone change takes effect at once.
     */
    private val zone get() = ZoneId.systemDefault()

    /** "5:42 AM" / "17:42" depending on the phone's 24-hour setting. */
    fun time(ctx: Context, ms: Long): String {
        val pattern = if (DateFormat.is24HourFormat(ctx)) "HH:mm" else "h:mm a"
        return DateTimeFormatter.ofPattern(pattern, Locale.US)
            .format(Instant.ofEpochMilli(ms).atZone(zone))
    }

    /** Full date + time, for labels like "tomorrow 5:42 AM". */
    fun dayTime(ctx: Context, ms: Long): String {
        val d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val today = LocalDate.now()
        val day = when {
            d == today -> "today"
            d == today.plusDays(1) -> "tomorrow"
            d == today.minusDays(1) -> "yesterday"
            else -> DateTimeFormatter.ofPattern("EEE d MMM", Locale.US).format(d)
        }
        return "$day ${time(ctx, ms)}"
    }

    /**
     * Same as dayTime's day word but without "yesterday"; yesterday is shown as a formatted date.
     */
    fun relDay(ms: Long): String {
        val d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val today = LocalDate.now()
        return when {
            d == today -> "today"
            d == today.plusDays(1) -> "tomorrow"
            else -> DateTimeFormatter.ofPattern("EEE d MMM", Locale.US).format(d)
        }
    }

    fun mins(ms: Long): String {
        // Rounds up to whole minutes and clamps at zero: 61,000 ms gives "2 min", and 3,660,000 ms
        // gives 61 minutes, shown as "1 h 1 min".
        val m = ((ms + 59_999) / 60_000).coerceAtLeast(0)
        val h = m / 60
        return if (h > 0) "$h h ${m % 60} min" else "$m min"
    }

    fun ordinal(n: Int): String {
        val suf = when {
            // Checked first so 11, 12, 13 and 111 get "th", while 21 gives "21st" and 22 gives
            // "22nd".
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"; n % 10 == 2 -> "nd"; n % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$n$suf"
    }
}
