package dev.dalritec

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.LocalDate

/** Prayer-time calculation via Adhan, plus a fixed practice day built from a stored start time. */
object Times {

    /**
     * Keys must match CalculationMethod constant names for valueOf.
     */
    val methods = linkedMapOf(
        "MUSLIM_WORLD_LEAGUE" to "Muslim World League",
        "KARACHI" to "Karachi (Univ. of Islamic Sciences)",
        "EGYPTIAN" to "Egyptian General Authority",
        "UMM_AL_QURA" to "Umm al-Qura (Makkah)",
        "DUBAI" to "Dubai",
        "KUWAIT" to "Kuwait",
        "QATAR" to "Qatar",
        "SINGAPORE" to "Singapore",
        "NORTH_AMERICA" to "North America (ISNA)",
        "MOON_SIGHTING_COMMITTEE" to "Moonsighting Committee"
    )
    val madhabs = linkedMapOf("SHAFI" to "Standard Asr (Shafi'i, Maliki, Hanbali)", "HANAFI" to "Hanafi Asr (later)")

    /** Sentinel date whose times are derived from the stored practice start instead of the location. */
    val PRACTICE_DAY = LocalDate.of(2000, 1, 1)
    const val PRACTICE_LEN = 8 * 60 * 1000L

    fun isPractice(d: LocalDate) = d == PRACTICE_DAY

    fun forDay(s: Store, date: LocalDate): DayTimes? {
        if (date == PRACTICE_DAY) {
            val start = s.practiceStart
            // A start of zero or less means no practice start is stored.
            if (start <= 0) return null
            val mid = start + PRACTICE_LEN
            // Practice windows: fajr lasts 8 minutes, then dhuhr, asr, maghrib and isha fall 6, 9,
            // 11 and 12 hours after sunrise.
            return DayTimes(date, start, mid, mid + 6 * 3600000, mid + 9 * 3600000, mid + 11 * 3600000, mid + 12 * 3600000)
        }
        if (!s.hasLocation) return null
        // Unknown stored names fall back to defaults instead of failing.
        val method = runCatching { CalculationMethod.valueOf(s.method) }.getOrDefault(CalculationMethod.MUSLIM_WORLD_LEAGUE)
        val params = method.parameters.apply { madhab = runCatching { Madhab.valueOf(s.madhab) }.getOrDefault(Madhab.SHAFI) }
        // Any calculation failure yields null, just like a missing location.
        return runCatching {
            val pt = PrayerTimes(Coordinates(s.lat, s.lng), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
            DayTimes(date, pt.fajr.time, pt.sunrise.time, pt.dhuhr.time, pt.asr.time, pt.maghrib.time, pt.isha.time)
        }.getOrNull()
    }

    /** End of a prayer's window: the next time of the day, or for isha the next day's fajr (isha + 8 h if unknown). */
    fun end(s: Store, t: DayTimes, p: Prayer): Long = when (p) {
        Prayer.FAJR -> t.sunrise
        Prayer.DHUHR -> t.asr
        Prayer.ASR -> t.maghrib
        Prayer.MAGHRIB -> t.isha
        // The day after the practice day is an ordinary date in 2000, so practice isha takes the
        // 8 hours instead.
        Prayer.ISHA -> (if (isPractice(t.date)) null else forDay(s, t.date.plusDays(1)))?.fajr ?: (t.isha + 8 * 3600000L)
    }
}
