package dev.dalritec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class AlarmReceiver : BroadcastReceiver() {

  override fun onReceive(ctx: Context, intent: Intent) {
    // An unknown or missing kind is ignored, and no replan runs.
    val kind = intent.getStringExtra("kind")?.let { runCatching { Kind.valueOf(it) }.getOrNull() }
      ?: return
    val day = LocalDate.ofEpochDay(intent.getLongExtra("day", LocalDate.now().toEpochDay()))
    val s = Store(ctx)
    val now = System.currentTimeMillis()
    Notifs.ensureChannels(ctx)
    when (kind) {
      Kind.FAJR_WAKE, Kind.FAJR_CRITICAL, Kind.FAJR_RECHECK -> {
        // The recheck has fired, so its stored time is cleared before replanning.
        if (kind == Kind.FAJR_RECHECK) s.recheckAt = 0L
        val t = Times.forDay(s, day)
        val st = s.status(day, Prayer.FAJR)
        // Ring only while Fajr is still open and not yet done; the critical ring is skipped
        // once Fajr is marked as slept.
        val stillWindow = t != null && now < t.sunrise
        val go = stillWindow && !Planner.fajrDone(st) &&
          (kind != Kind.FAJR_CRITICAL || st != Status.SLEPT)
        if (go) {
          val mode = when (kind) {
            Kind.FAJR_WAKE -> Mode.WAKE
            Kind.FAJR_CRITICAL -> Mode.CRITICAL
            else -> Mode.RECHECK
          }
          ring(ctx, mode, day, false)
        }
      }
      Kind.NUDGE -> {
        s.nagAt = 0L
        val p = s.nagPrayer.let { runCatching { Prayer.valueOf(it) }.getOrNull() }
        if (p != null) nudge(ctx, p, day, false)
      }
      Kind.BEDTIME, Kind.SNOOZE -> {
        // Re-check before ringing again: if Isha was prayed meanwhile, don't ring.
        if (kind == Kind.SNOOZE) s.snoozeAt = 0L
        // With Isha off or prayed, a bedtime alarm still shows a notification; a snooze ends
        // silently.
        if (s.ishaOn && !Planner.prayed(s, day, Prayer.ISHA)) ring(ctx, Mode.BEDTIME, day, false)
        else if (kind == Kind.BEDTIME) Notifs.bedtime(ctx, day)
      }
      // Self-test: a reminder nudge or a ring in the chosen mode, marked as a test.
      Kind.TEST -> {
        s.testAt = 0L
        if (s.testMode == "REMINDER") {
          // A reminder test always uses Asr and today, whatever day the intent carries.
          nudge(ctx, Prayer.ASR, LocalDate.now(), test = true)
        } else {
          // An unknown test mode rings as WAKE.
          val mode = runCatching { Mode.valueOf(s.testMode) }.getOrDefault(Mode.WAKE)
          ring(ctx, mode, LocalDate.now(), test = true)
        }
      }
      Kind.DHUHR_FINAL, Kind.ASR_FINAL, Kind.MAGHRIB_FINAL ->
        nudge(ctx, kind.prayer!!, day, false)
      // Any other kind: a plain reminder notification.
      else ->
        Notifs.reminder(ctx, kind, day)
    }
    // Replans after every known kind so the times cleared above take effect.
    Planner.replan(ctx)
  }

  companion object {
    /**
     * Starts the nudge ring for a prayer that is not yet prayed and whose time hasn't ended;
     * a test skips those checks.
     */
    fun nudge(ctx: Context, p: Prayer, day: LocalDate, test: Boolean) {
      if (!test) {
        val s = Store(ctx)
        val t = Times.forDay(s, day) ?: return
        if (Planner.prayed(s, day, p)) return
        // No nudge at or after the prayer's end.
        if (System.currentTimeMillis() >= Times.end(s, t, p)) return
      }
      try {
        AlarmService.start(ctx, Mode.NUDGE, day, test, p)
      } catch (e: Exception) {
        if (!test) { // couldn't start the service, fall back to the final reminder notification
          // If no Kind matches this name, valueOf throws and no notification is shown.
          runCatching { Notifs.reminder(ctx, Kind.valueOf(p.name + "_FINAL"), day) }
        }
      }
    }

    fun ring(ctx: Context, mode: Mode, day: LocalDate, test: Boolean) {
      // Service and full-screen activity are started independently; if the service fails,
      // fall back to a notification.
      try {
        AlarmService.start(ctx, mode, day, test)
      } catch (e: Exception) {
        Notifs.alarmFallback(ctx, mode, day, test)
      }
      try {
        ctx.startActivity(
          Intent(ctx, AlarmActivity::class.java)
            .putExtra("mode", mode.name)
            .putExtra("day", day.toEpochDay())
            .putExtra("test", test)
            .addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            )
        )
      } catch (e: Exception) {
        // The activity launch may be blocked; ignore it.
      }
    }
  }
}
