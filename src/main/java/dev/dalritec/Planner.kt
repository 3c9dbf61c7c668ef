package dev.dalritec

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate

// Computes the next fire time for every alarm Kind and keeps AlarmManager in
// step with it. next() depends only on the store and the clock.
object Planner {

    /**
     * One Ctx is shared across all kinds in a replan, so each day's times are computed once. A day
     * whose times are null is not kept, because getOrPut treats a null value as absent and looks
     * it up again on every call.
     */
    class Ctx(val s: Store) {
        private val cache = HashMap<LocalDate, DayTimes?>()
        fun t(d: LocalDate): DayTimes? = cache.getOrPut(d) { Times.forDay(s, d) }
    }

    data class Event(val kind: Kind, val day: LocalDate, val at: Long)

    private const val MIN = 60_000L

    fun fajrDone(st: Status?): Boolean =
        st == Status.WOKE || st == Status.PRAYED || st == Status.LATE
    fun prayed(s: Store, d: LocalDate, p: Prayer): Boolean =
        s.status(d, p).let { it == Status.PRAYED || it == Status.LATE }

    // --- escalation schedule ---------------------------------------------

    fun wakeAt(s: Store, t: DayTimes): Long =
        if (Times.isPractice(t.date)) t.fajr + 15 * 1000L
        else t.fajr + s.wakeOffsetMin * MIN

    /**
     * Clamped so critical never precedes Fajr. For example, sunrise 06:00 with criticalBeforeMin
     * 90 gives 04:30, which is lifted to a Fajr of 04:45.
     */
    fun criticalAt(s: Store, t: DayTimes): Long =
        if (Times.isPractice(t.date)) t.fajr + 3 * MIN
        else (t.sunrise - s.criticalBeforeMin * MIN).coerceAtLeast(t.fajr)

    // Delay before the Fajr recheck; never less than 3 minutes outside practice.
    fun recheckDelayMs(s: Store, d: LocalDate): Long =
        if (Times.isPractice(d)) MIN
        else s.recheckDelayMin.coerceAtLeast(3) * MIN

    fun confirmAfterMs(d: LocalDate): Long =
        if (Times.isPractice(d)) 30_000L else 120_000L

    /**
     * Earliest time a tap may replace the check-in, set for [day] only. For example, proof at
     * 05:10 with confirmAfterMs(day) of 20 minutes gives 05:30. Null when there is no proof for
     * that day.
     */
    fun confirmFrom(s: Store, day: LocalDate): Long? =
        if (s.awakeProofAt > 0 && s.awakeProofDay == day.toEpochDay())
            s.awakeProofAt + confirmAfterMs(day) else null

    // A practice run stays active for 8 minutes after it was started.
    fun practiceActive(s: Store, now: Long = System.currentTimeMillis()): Boolean =
        s.practiceStart > 0L && now < s.practiceStart + Times.PRACTICE_LEN

    // The night's first Fajr alarm: the soft wake if it is enabled, else the
    // critical one.
    fun firstAlarm(s: Store, t: DayTimes): Long =
        if (softEnabled(s, t)) wakeAt(s, t) else criticalAt(s, t)

    // Bedtime: sleep-hours before the next morning's first Fajr alarm, but
    // never before Isha + 20 min. `today` supplies the Isha anchor; `tomorrow`
    // supplies the next morning's fajr.
    fun bedtimeAt(s: Store, today: DayTimes, tomorrow: DayTimes): Long =
        maxOf(
            firstAlarm(s, tomorrow) - (s.sleepHours * 60 * MIN).toLong(),
            today.isha + 20 * MIN,
        )

    // Minimum lead the soft wake must have over the critical alarm.
    private const val SOFT_MIN_GAIN = 2 * MIN

    // Fajr is always on; the other prayers follow their on/off setting.
    private fun Store.enabled(p: Prayer) = when (p) {
        Prayer.FAJR -> true
        Prayer.DHUHR -> dhuhrOn
        Prayer.ASR -> asrOn
        Prayer.MAGHRIB -> maghribOn
        Prayer.ISHA -> ishaOn
    }

    private fun Store.finalMin(p: Prayer) = when (p) {
        Prayer.DHUHR -> dhuhrFinalMin
        Prayer.ASR -> asrFinalMin
        Prayer.MAGHRIB -> maghribFinalMin
        else -> 0
    }

    // Soft step exists only when the wake is strictly earlier than critical by
    // more than SOFT_MIN_GAIN.
    fun softEnabled(s: Store, t: DayTimes): Boolean =
        wakeAt(s, t) < criticalAt(s, t) - SOFT_MIN_GAIN

    /**
     * Returns null when nothing should fire for this kind on day d. Null times for a day also
     * yield null.
     */
    fun candidate(c: Ctx, k: Kind, d: LocalDate): Long? {
        val s = c.s
        return when (k) {
            Kind.FAJR_WAKE -> {
                val t = c.t(d) ?: return null
                val stFajr = s.status(d, Prayer.FAJR)
                // SLEPT suppresses the wake and critical alarms but is not counted as done.
                if (!fajrDone(stFajr) && (stFajr != Status.SLEPT) && softEnabled(s, t)) wakeAt(s, t) else null
            }
            Kind.FAJR_CRITICAL -> {
                val t = c.t(d) ?: return null
                val stFajr = s.status(d, Prayer.FAJR)
                if (!fajrDone(stFajr) && (stFajr != Status.SLEPT)) criticalAt(s, t) else null
            }
            Kind.FAJR_RECHECK -> {
                // Recheck, snooze, test and nudge are stored one-shot times tied to an epoch day.
                // They only match on that day.
                if (s.recheckAt <= 0 || s.recheckDay != d.toEpochDay()) null
                else if (!fajrDone(s.status(d, Prayer.FAJR))) s.recheckAt else null
            }
            Kind.DHUHR_START, Kind.ASR_START, Kind.MAGHRIB_START, Kind.ISHA_START -> {
                val p = k.prayer!!
                val t = c.t(d) ?: return null
                if (!s.enabled(p) || prayed(s, d, p)) null else t.start(p)
            }
            Kind.DHUHR_FINAL, Kind.ASR_FINAL, Kind.MAGHRIB_FINAL -> {
                val p = k.prayer!!
                val t = c.t(d) ?: return null
                val fm = s.finalMin(p)
                val at = Times.end(s, t, p) - fm * MIN
                // No final reminder when its minutes are zero or less, or when it would land at or
                // before the prayer's start.
                if (!s.enabled(p) || prayed(s, d, p) || fm <= 0 || at <= t.start(p)) null else at
            }
            Kind.BEDTIME -> {
                if (!s.bedtimeOn) null
                else c.t(d)?.let { today -> c.t(d.plusDays(1))?.let { tomorrow -> bedtimeAt(s, today, tomorrow) } }
            }
            Kind.SNOOZE -> if (s.snoozeAt > 0 && s.snoozeDay == d.toEpochDay()) s.snoozeAt else null
            Kind.TEST -> if (s.testAt > 0 && s.testDay == d.toEpochDay()) s.testAt else null
            Kind.NUDGE -> if (s.nagAt > 0 && s.nagDay == d.toEpochDay()) s.nagAt else null
        }
    }

    /**
     * Tries yesterday through the day after tomorrow and takes the first candidate strictly after
     * now. Starting at yesterday lets an event dated the previous day but falling after midnight,
     * such as a late bedtime, still be found.
     */
    fun next(c: Ctx, k: Kind, now: Long = System.currentTimeMillis()): Event? {
        var resolved: Event? = null
        val today = LocalDate.now()
        for (i in -1L until 3L) {
            val d = today.plusDays(i)
            val at = candidate(c, k, d) ?: continue
            if (at > now) { resolved = Event(k, d, at); break }
        }
        // During an active practice window the three Fajr kinds may also fire
        // on PRACTICE_DAY, if that comes sooner than the regular event.
        if (k == Kind.FAJR_WAKE || k == Kind.FAJR_CRITICAL || k == Kind.FAJR_RECHECK) {
            if (practiceActive(c.s, now)) {
                candidate(c, k, Times.PRACTICE_DAY)?.let { at ->
                    if (at > now && (resolved == null || at < resolved.at)) {
                        // The practice event wins only when it is earlier than the regular one, or
                        // when there is no regular one.
                        return Event(k, Times.PRACTICE_DAY, at)
                    }
                }
            }
        }
        return resolved
    }

    // Reschedule every kind; kinds with nothing ahead are cancelled.
    fun replan(ctx: Context) {
        val c = Ctx(Store(ctx))
        val now = System.currentTimeMillis()
        for (k in Kind.entries) {
            val e = next(c, k, now)
            // Kinds are handled independently, so one kind's result never affects another's.
            if (e == null) cancel(ctx, k) else schedule(ctx, e)
        }
    }

    // One broadcast PendingIntent per kind, request code 100 + ordinal.
    private fun pending(ctx: Context, k: Kind, flags: Int, e: Event?): PendingIntent? {
        val i = Intent(ctx, AlarmReceiver::class.java)
            .setAction("dev.dalritec.ALARM.${k.name}")
        if (e != null) i.putExtra("kind", k.name).putExtra("day", e.day.toEpochDay()).putExtra("at", e.at)
        // The request code and action depend on the kind's ordinal and name. Reordering or
        // renaming Kind leaves earlier alarms under codes that cancel no longer finds. Extras are
        // ignored when matching, so a lookup without an event still finds the scheduled one.
        return PendingIntent.getBroadcast(ctx, 100 + k.ordinal, i, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun cancel(ctx: Context, k: Kind) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // FLAG_NO_CREATE returns null when nothing was scheduled, so cancelling an absent kind is
        // a no-op.
        pending(ctx, k, PendingIntent.FLAG_NO_CREATE, null)?.let { am.cancel(it); it.cancel() }
    }

    /**
     * canScheduleExactAlarms exists from API 31. Below that, exact alarms need no permission.
     */
    fun canExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    private fun schedule(ctx: Context, e: Event) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val intent = pending(ctx, e.kind, PendingIntent.FLAG_UPDATE_CURRENT, e)!!
        try {
            if (canExact(ctx) && e.kind.loud) {
                // Loud kinds go through setAlarmClock, which also shows the
                // alarm in the clock UI and opens MainActivity from there.
                val show = PendingIntent.getActivity(
                    ctx, 1, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                )
                am.setAlarmClock(AlarmManager.AlarmClockInfo(e.at, show), intent)
            } else if (canExact(ctx)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, intent)
            } else {
                // Without exact-alarm permission an inexact alarm still fires, late.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, intent)
            }
        } catch (ex: SecurityException) {
            // Exact scheduling can still throw if the permission is revoked between the check and
            // the call. In that case the inexact form is used.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, intent)
        }
    }
}
