package dev.dalritec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class ActionReceiver : BroadcastReceiver() {

  override fun onReceive(ctx: Context, intent: Intent) {
    // A missing or unknown prayer name drops the action without doing anything.
    val p = intent.getStringExtra("prayer")?.let { runCatching { Prayer.valueOf(it) }.getOrNull() }
      ?: return
    // Without a "day" extra the action applies to today.
    val day = LocalDate.ofEpochDay(intent.getLongExtra("day", LocalDate.now().toEpochDay()))
    val test = intent.getBooleanExtra("test", false)

    when (intent.action) {
      // "I prayed": mark it. markPrayed only silences the ringer if the one ringing is this prayer.
      Notifs.ACTION_PRAYED -> {
        if (test) {
          AlarmService.stop(ctx)
          Notifs.testDone(ctx, "Test: stopped. For real, this logs the prayer as prayed.")
        } else markPrayed(ctx, day, p)
      }
      // "Not yet": silence and come back after the nag interval, unless the prayer's time ends first.
      Notifs.ACTION_LATER -> later(ctx, day, p, test)
    }
  }

  companion object {
    private const val MIN = 60_000L
    fun markPrayed(ctx: Context, day: LocalDate, p: Prayer) {
      val s = Store(ctx)
      val t = Times.forDay(s, day)
      // With no times for the day it cannot count as late, so it is recorded as prayed.
      val late = t != null && System.currentTimeMillis() > Times.end(s, t, p)
      s.setStatus(day, p, if (late) Status.LATE else Status.PRAYED)
      val mode = AlarmService.activeMode()
      // Silence the ringer if THIS prayer is what's ringing (nudge) or bedtime is for Isha.
      if ((mode == Mode.NUDGE && AlarmService.activePrayer() == p) || (mode == Mode.BEDTIME && p == Prayer.ISHA))
        AlarmService.stop(ctx)
      // Only this prayer's nudge loop is cleared; another prayer's pending nudge is kept.
      if (s.nagPrayer == p.name) s.nagAt = 0L // stop this prayer's nudge loop
      if (p == Prayer.ISHA) s.snoozeAt = 0L // stop the bedtime snooze loop
      Notifs.cancel(ctx, Notifs.prayerId(p))
      Planner.replan(ctx)
    }

    /**
     * Records that the user is up for Fajr on [day] and stops any ringing Fajr alarm. The home
     * screen and the alarm screen both end here.
     */
    fun fajrUp(ctx: Context, day: LocalDate) {
      val s = Store(ctx)
      // Status is set and the check-in and proof times are cleared before replan, so the planner
      // does not schedule them again.
      s.setStatus(day, Prayer.FAJR, Status.WOKE)
      s.recheckAt = 0
      s.awakeProofAt = 0
      stopFajrRing(ctx)
      Notifs.fajrPrayedPrompt(ctx, day)
      Planner.replan(ctx)
      toast(ctx, "Alhamdulillah. Go make wudu.")
    }

    /** Only Fajr alarm modes are stopped; other ringing alarms continue. */
    fun stopFajrRing(ctx: Context) {
      val live = AlarmService.activeMode()
      if (live == Mode.WAKE || live == Mode.CRITICAL || live == Mode.RECHECK) AlarmService.stop(ctx)
    }

    fun later(ctx: Context, day: LocalDate, p: Prayer, test: Boolean) {
      val mode = AlarmService.activeMode()
      if ((mode == Mode.NUDGE && AlarmService.activePrayer() == p) || (mode == Mode.BEDTIME && p == Prayer.ISHA))
        AlarmService.stop(ctx)

      val s = Store(ctx)
      // Clamped to 3–60 minutes; a stored 90 gives 60, so next is now plus 3,600,000 ms.
      val every = s.nagEveryMin.coerceIn(3, 60)
      if (test) {
        Notifs.testDone(ctx, "Test: silenced. For real, it comes back in $every min until you tap Prayed.")
        return
      }
      // Already prayed: nothing is scheduled and no replan runs.
      if (Planner.prayed(s, day, p)) return
      val next = System.currentTimeMillis() + every * MIN

      if (p == Prayer.ISHA) {
        // Snooze the bedtime ring, but only if it still comes before the next Fajr.
        val night = Times.forDay(s, day.plusDays(1))
        val fajr = night?.fajr
        // With no times for the next day the snooze is set anyway.
        if (fajr == null || next < fajr) {
          s.snoozeAt = next
          s.snoozeDay = day.toEpochDay()
        }
      } else {
        val t = Times.forDay(s, day)
        if (t != null && next < Times.end(s, t, p)) {
          s.nagAt = next
          s.nagDay = day.toEpochDay()
          s.nagPrayer = p.name
          Notifs.waiting(ctx, p, day, next)
        } else {
          Notifs.waiting(ctx, p, day, null) // nothing left to wake; the notification still stands
        }
      }
      Planner.replan(ctx)
    }
  }
}
