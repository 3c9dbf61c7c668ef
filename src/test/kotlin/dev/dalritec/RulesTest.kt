/*
 * These tests check the rules the scheduling rests on, against the `store` and `day` shared from
 * AppTest. They cover the order and end of each prayer time, how the madhab, method and practice
 * settings move those times, and when Planner.candidate returns nothing. They also check which day
 * Planner.next picks, how Fmt renders durations and ordinals, and how the store reads bad saved
 * data. Each test changes settings on the shared store as it goes, so a later assertion sees every
 * change made before it.
 */
package dev.dalritec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Prayer times and the planner, formatting and storage rules that the jobs rest on. */
class RulesTest : AppTest() {

    @Test
    fun prayerTimesKeepTheirOrderHanafiAsrIsLaterAndIshaEndsAtTheNextFajr() {
        val t = locate()
        assertTrue(t.fajr < t.sunrise && t.sunrise < t.dhuhr && t.dhuhr < t.asr && t.asr < t.maghrib && t.maghrib < t.isha)
        // Isha's end is checked only as near the next day's fajr, not equal to it.
        assertNear(Times.forDay(store, day.plusDays(1))!!.fajr, Times.end(store, t, Prayer.ISHA))
        assertEquals(t.sunrise, Times.end(store, t, Prayer.FAJR))
        store.madhab = "HANAFI"
        // The Hanafi asr must come more than 30 minutes after the asr of the starting settings.
        assertTrue(Times.forDay(store, day)!!.asr > t.asr + 30 * MIN)
        // The madhab is still HANAFI here, but only fajr is checked after the method change.
        store.method = "EGYPTIAN"
        assertTrue(Times.forDay(store, day)!!.fajr < t.fajr)

        // A practice day starts fajr at practiceStart and puts sunrise PRACTICE_LEN later, and its
        // isha lasts 8 hours instead of running to a next fajr.
        store.practiceStart = t.dhuhr
        val p = Times.forDay(store, Times.PRACTICE_DAY)!!
        assertEquals(t.dhuhr, p.fajr)
        assertEquals(t.dhuhr + Times.PRACTICE_LEN, p.sunrise)
        assertEquals(p.isha + 8 * 60 * MIN, Times.end(store, p, Prayer.ISHA))
    }

    @Test
    fun candidateDropsTheSoftWakeNearTheLastCallAndAZeroMinuteFinalAndSleptStopsAllButTheCheckIn() {
        val t = locate()
        assertNotNull(Planner.candidate(Planner.Ctx(store), Kind.FAJR_WAKE, day))
        // Sets the wake offset to one minute less than the gap from fajr to criticalAt, so a 50
        // minute gap gives 49, and the wake then has no candidate.
        store.wakeOffsetMin = ((Planner.criticalAt(store, t) - t.fajr) / MIN - 1).toInt()
        assertNull(Planner.candidate(Planner.Ctx(store), Kind.FAJR_WAKE, day))

        store.dhuhrFinalMin = 0
        assertNull(Planner.candidate(Planner.Ctx(store), Kind.DHUHR_FINAL, day))

        // Once fajr is marked SLEPT, the critical call is dropped, while the recheck returns
        // exactly the stored recheckAt for that day.
        store.setStatus(day, Prayer.FAJR, Status.SLEPT)
        store.recheckAt = t.fajr + 40 * MIN
        store.recheckDay = day.toEpochDay()
        assertNull(Planner.candidate(Planner.Ctx(store), Kind.FAJR_CRITICAL, day))
        assertEquals(t.fajr + 40 * MIN, Planner.candidate(Planner.Ctx(store), Kind.FAJR_RECHECK, day))
    }

    @Test
    fun nextFindsYesterdaysEventAfterMidnightAndTakesPracticeOnlyWhenSooner() {
        val t = locate()
        // The snooze time falls on `day` but is filed under yesterday's epoch day, and a query an
        // hour earlier must still report yesterday.
        store.snoozeAt = t.fajr - 3 * 3600_000L
        store.snoozeDay = day.minusDays(1).toEpochDay()
        assertEquals(day.minusDays(1), Planner.next(Planner.Ctx(store), Kind.SNOOZE, t.fajr - 4 * 3600_000L)!!.day)

        // The real wake is 10 s away, the practice wake 15 s.
        val now = t.fajr + 10 * MIN - 10_000
        store.practiceStart = now
        assertEquals(day, Planner.next(Planner.Ctx(store), Kind.FAJR_WAKE, now)!!.day)
        // Moving both practiceStart and now forward by 20 s leaves the real wake 10 s in the past,
        // so the practice day is returned.
        store.practiceStart = now + 20_000
        assertEquals(Times.PRACTICE_DAY, Planner.next(Planner.Ctx(store), Kind.FAJR_WAKE, now + 20_000)!!.day)
    }

    @Test
    fun minutesRoundUpAndOrdinalsTakeTheirSuffix() {
        // 61 s rounds up to 2 min, 3,660,000 ms is 61 min and so "1 h 1 min", and a negative span
        // shows as 0 min.
        assertEquals("2 min", Fmt.mins(61_000))
        assertEquals("1 h 1 min", Fmt.mins(3_660_000))
        assertEquals("0 min", Fmt.mins(-5_000))
        // 11, 12, 13 and 112 take "th" whatever their last digit, while 101 takes "st".
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "101st", "112th"),
            listOf(1, 2, 3, 4, 11, 12, 13, 21, 101, 112).map { Fmt.ordinal(it) })
    }

    @Test
    fun storeReadsMalformedCodesAsNoneAndAnUnknownStatusAsNull() {
        // This writes the raw preferences directly and uses commit so the write finishes before
        // the store reads them. The status name SNOOZED is not one the store knows.
        app.getSharedPreferences("salah_guard", 0).edit()
            .putString("codes", "not json").putString("log_${day}_FAJR", "SNOOZED|1").commit()
        assertTrue(store.codes.isEmpty())
        assertNull(store.status(day, Prayer.FAJR))
    }
}
