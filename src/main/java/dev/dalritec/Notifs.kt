/*
 * Builds and posts the app's notifications across four channels, which ensureChannels must create
 * before anything is posted to them. The ringing and nudging notifications are returned to the
 * caller to post, while the rest are posted here through post, which silently drops them when
 * notification permission is missing. Each prayer owns one notification slot from prayerId, so
 * reminder, waiting, missed and the Fajr prompt replace one another for that prayer. Action
 * buttons send ActionReceiver broadcasts carrying the prayer name, epoch day and test flag.
 * Timeouts tied to the prayer's end remove stale entries on their own.
 */
package dev.dalritec

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate

object Notifs {
    const val CH_ALARM    = "alarm_v1"            // ringing alarms and nudges, bypasses DND
    const val CH_FALLBACK = "alarm_fallback_v1"   // plain notification + alarm sound, backs up the alarm
    const val CH_REMIND   = "remind_v1"           // quiet reminders, vibrate-only
    /**
     * Default importance with no sound, for passive notices: waiting, missed, test results, the
     * Fajr prompt and bedtime.
     */
    const val CH_INFO     = "info_v1"

    const val ID_RINGING  = 42
    const val ID_FALLBACK = 43
    const val ID_BEDTIME  = 2000
    private const val ID_TEST = 1999
    /**
     * One slot per prayer, for example ordinal 2 gives id 1002, so a later notification for the
     * same prayer replaces the earlier one instead of stacking.
     */
    fun prayerId(p: Prayer) = 1000 + p.ordinal

    const val ACTION_PRAYED = "dev.dalritec.PRAYED"
    const val ACTION_LATER  = "dev.dalritec.LATER"

    /**
     * Safe to call repeatedly, because creating a channel whose id already exists does not reset
     * its sound or vibration. Changes to those settings therefore only take effect under a new
     * channel id.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // Ringing: no sound. The alarm itself is the sound source.
        val ringing = NotificationChannel(CH_ALARM, "Ringing alarms",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Shown while an alarm is ringing. Sound comes from the alarm itself."
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        nm.createNotificationChannel(ringing)

        // Fallback: if the alarm could not start normally, a plain but
        // alarm-sounded notification backs up the alarm so it isn't silent.
        val fallback = NotificationChannel(CH_FALLBACK, "Alarm backup",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Used only if the alarm could not start normally."
            // USAGE_ALARM plays the sound on the alarm stream, so it follows alarm volume rather
            // than ringer or media volume.
            setSound(Settings.System.DEFAULT_ALARM_ALERT_URI,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        nm.createNotificationChannel(fallback)

        // Reminders: vibrate-only buzz, no sound.
        val reminders = NotificationChannel(CH_REMIND, "Prayer reminders (vibrate only)",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Quiet reminders for Dhuhr, Asr, Maghrib and Isha. No sound, so they are office-safe."
            setSound(null, null)
            enableVibration(true)
            // Pattern is start delay, buzz, pause, buzz in milliseconds: no delay, 400 ms on, 250
            // ms off, 400 ms on.
            vibrationPattern = longArrayOf(0, 400, 250, 400)
        }
        nm.createNotificationChannel(reminders)

        nm.createNotificationChannel(
            NotificationChannel(CH_INFO, "Info", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { setSound(null, null) })
    }

    /**
     * Below API 33 posting needs no runtime permission; from 33 on, POST_NOTIFICATIONS must be
     * granted.
     */
    private fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun post(ctx: Context, id: Int, n: Notification) {
        // Without permission, or if notify throws SecurityException, nothing is posted and the
        // caller is not told.
        if (canPost(ctx)) try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }

    fun cancel(ctx: Context, id: Int) = NotificationManagerCompat.from(ctx).cancel(id)

    /**
     * All callers share request code 2 and the same intent, so this resolves to one PendingIntent
     * that opens MainActivity.
     */
    private fun mainPi(ctx: Context): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
        return PendingIntent.getActivity(ctx, 2, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun actionPi(ctx: Context, action: String, base: Int, p: Prayer, day: LocalDate, test: Boolean): PendingIntent {
        val i = Intent(ctx, ActionReceiver::class.java).setAction(action)
            .putExtra("prayer", p.name).putExtra("day", day.toEpochDay()).putExtra("test", test)
        // The request code keeps each button's PendingIntent separate, since FLAG_UPDATE_CURRENT
        // would otherwise overwrite the extras of an earlier one. For example, Prayed on ordinal 1
        // gives 301, or 351 for a test; Later on ordinal 1 gives 401. Prayed codes stay within
        // 300–399 while ordinals are below 50.
        return PendingIntent.getBroadcast(ctx, base + p.ordinal + (if (test) 50 else 0),
            i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private fun prayedPi(ctx: Context, p: Prayer, day: LocalDate, test: Boolean = false) =
        actionPi(ctx, ACTION_PRAYED, 300, p, day, test)
    private fun laterPi(ctx: Context, p: Prayer, day: LocalDate, test: Boolean = false) =
        actionPi(ctx, ACTION_LATER, 400, p, day, test)

    fun alarmTitle(mode: Mode) = when (mode) {
        Mode.WAKE     -> "Fajr: time to wake up"
        Mode.CRITICAL -> "Last call for Fajr"
        Mode.RECHECK  -> "Are you up for Fajr?"
        Mode.BEDTIME  -> "Pray Isha before you sleep"
        Mode.NUDGE    -> "Time to pray"
    }

    /**
     * Only two PendingIntents exist here, code 7 without the service request and code 8 with it. A
     * newer call with the same startService replaces the older one's mode, day and test extras.
     */
    private fun alarmActivityPi(ctx: Context, mode: Mode, day: LocalDate, test: Boolean, startService: Boolean): PendingIntent {
        val i = Intent(ctx, AlarmActivity::class.java)
            .putExtra("mode", mode.name).putExtra("day", day.toEpochDay())
            .putExtra("test", test).putExtra("start_service", startService)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        return PendingIntent.getActivity(ctx, if (startService) 8 else 7, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // The ringing alarm is a full-screen notification on the silent alarm
    // channel; tapping it opens the AlarmActivity.
    fun ringing(ctx: Context, mode: Mode, day: LocalDate, test: Boolean): Notification {
        // startService is false because the caller already handles the ringing; compare
        // alarmFallback.
        val fullScreen = alarmActivityPi(ctx, mode, day, test, startService = false)
        // Returned without posting. The silent CH_ALARM channel means the notification itself
        // makes no sound.
        return NotificationCompat.Builder(ctx, CH_ALARM)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(alarmTitle(mode) + (if (test) " (test)" else ""))
            .setContentText("Tap to open the alarm")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .build()

    }

    // Backup alarm on the sounded fallback channel. Its intent asks the
    // AlarmActivity to start the service.
    fun alarmFallback(ctx: Context, mode: Mode, day: LocalDate, test: Boolean) {
        // startService is true so that opening the activity from this backup asks it to start the
        // alarm service itself.
        val pi = alarmActivityPi(ctx, mode, day, test, startService = true)
        val n = NotificationCompat.Builder(ctx, CH_FALLBACK)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(alarmTitle(mode))
            .setContentText("Tap to open the alarm")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setFullScreenIntent(pi, true).setContentIntent(pi).build()
        post(ctx, ID_FALLBACK, n)
    }

    // Quiet, vibrate-only reminder. Only posted while the prayer window is open.
    fun reminder(ctx: Context, kind: Kind, day: LocalDate) {
        // TEST and NUDGE have no prayer, so they produce no reminder.
        val p = kind.prayer ?: return
        val store = Store(ctx)
        val t = Times.forDay(store, day) ?: return
        val end = Times.end(store, t, p)
        val now = System.currentTimeMillis()
        // Skips the post once the window has closed or the prayer is marked. This also guarantees
        // end - now is positive for the timeout below.
        if (now >= end || Planner.prayed(store, day, p)) return // nothing to remind about / already done

        // Picks the wording by name suffix: DHUHR_FINAL, ASR_FINAL and MAGHRIB_FINAL give the
        // countdown, while the START kinds give "has started".
        val final = kind.name.endsWith("FINAL")
        val title = if (final) "${p.label} ends in ${Fmt.mins(end - now)}" else "${p.label} has started"
        val text = if (final) "Pray now. It ends at ${Fmt.time(ctx, end)}."
                   else "It ends at ${Fmt.time(ctx, end)}. Tap Prayed when you're done."
        val n = NotificationCompat.Builder(ctx, CH_REMIND)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setOngoing(true)
            .setContentIntent(mainPi(ctx))
            .addAction(0, "Prayed ✓", prayedPi(ctx, p, day))
            .setTimeoutAfter(end - now) // vanish when the window closes
            .build()
        // Shares the prayer's slot, replacing any waiting or earlier reminder notification for it.
        post(ctx, prayerId(p), n)
    }

    // Nudging alarm notification for a prayer that is still unmarked.
    fun nudging(ctx: Context, p: Prayer, day: LocalDate, test: Boolean): Notification {
        val store = Store(ctx)
        val now = System.currentTimeMillis()
        val end = Times.forDay(store, day)?.let { Times.end(store, it, p) }
        // Clamped for the message only; for example, a stored 1 shows as 3 and a stored 90 shows
        // as 60.
        val every = store.nagEveryMin.coerceIn(3, 60)

        // Test wins over everything. A future end gives a countdown, and a missing day schedule or
        // a passed end falls back to a plain "Pray".
        val title = when {
            test -> "${p.label} ends soon (test)"
            end != null && end > now -> "${p.label} ends in ${Fmt.mins(end - now)}"
            else -> "Pray ${p.label}"
        }
        val body = "It keeps vibrating until you tap Prayed. Later quiets it for $every min."

        // Ends-at goes in the expanded body. The collapsed line stays the countdown.
        val expanded = buildString {
            // The expanded text adds the end time only for real runs with known times.
            if (end != null && !test) append("Ends at ${Fmt.time(ctx, end)}. ")
            append(body)
        }
        // Returned unposted, on the alarm channel, with Prayed and Later actions that carry the
        // test flag.
        return NotificationCompat.Builder(ctx, CH_ALARM)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expanded))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(mainPi(ctx))
            .addAction(0, "Prayed ✓", prayedPi(ctx, p, day, test))
            .addAction(0, "Later", laterPi(ctx, p, day, test))
            .build()
    }

    // Quiet status shown while a prayer is unmarked, with the next reminder
    // time and the prayer's end. Times out when the prayer window ends (at
    // least one minute).
    fun waiting(ctx: Context, p: Prayer, day: LocalDate, nextAt: Long?) {
        val store = Store(ctx)
        // Nothing is shown when the day has no computed times.
        val t = Times.forDay(store, day) ?: return
        val end = Times.end(store, t, p)
        val now = System.currentTimeMillis()
        val text = buildString {
            // Without nextAt, the text only states the end time.
            if (nextAt != null) append("Reminding you again at ${Fmt.time(ctx, nextAt)}. ")
            append("It ends at ${Fmt.time(ctx, end)}.")
        }
        // The timeout is end - now but at least one minute. If the window closed 5 minutes ago,
        // the raw value is negative and becomes 60,000 ms, so the notice still shows briefly.
        val n = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("${p.label} not prayed yet").setContentText(text)
            .setOngoing(true).setSilent(true) // quiet; the real buzz is the nag
            .setContentIntent(mainPi(ctx))
            .addAction(0, "Prayed ✓", prayedPi(ctx, p, day))
            .setTimeoutAfter((end - now).coerceAtLeast(60_000))
            .build()
        post(ctx, prayerId(p), n)
    }

    fun missed(ctx: Context, p: Prayer, day: LocalDate) {
        // Stays for 12 hours instead of following the prayer's end, because the window has already
        // closed.
        val n = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("${p.label} time is over")
            .setContentText("Pray it now (qada), then tap Prayed.")
            .setOngoing(true)
            .setContentIntent(mainPi(ctx))
            .addAction(0, "Prayed ✓", prayedPi(ctx, p, day))
            .setTimeoutAfter(12 * 60 * 60_000L)
            .build()
        // Takes over the prayer's slot, replacing its reminder or waiting notice.
        post(ctx, prayerId(p), n)
    }

    fun testDone(ctx: Context, text: String) {
        val n = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("Reminder test")
            .setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(mainPi(ctx)).setTimeoutAfter(5 * 60_000L).build()
        // A fixed id, so each new test result replaces the previous one.
        post(ctx, ID_TEST, n)
    }

    // Shows the sunrise end time only while sunrise is still ahead.
    fun fajrPrayedPrompt(ctx: Context, day: LocalDate) {
        val store = Store(ctx)
        val t = Times.forDay(store, day)
        val now = System.currentTimeMillis()
        // The end time is shown only while sunrise is still in the future. Without times, or after
        // sunrise, the text is just the wudu line.
        val text = if (t != null && t.sunrise > now)
            "Make wudu and pray. Fajr ends at ${Fmt.time(ctx, t.sunrise)}."
        else "Make wudu and pray."
        val n = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("You're up. Tap Prayed after Fajr").setContentText(text)
            .setContentIntent(mainPi(ctx))
            .addAction(0, "Prayed ✓", prayedPi(ctx, Prayer.FAJR, day))
            .setTimeoutAfter(3 * 60 * 60_000L).build()
        // Uses Fajr's slot, so a later Fajr notification replaces this prompt.
        post(ctx, prayerId(Prayer.FAJR), n)
    }

    // Tells how long is left until tomorrow's first Fajr alarm.
    fun bedtime(ctx: Context, day: LocalDate) {
        val store = Store(ctx)
        // Needs tomorrow's times. Without them, no bedtime notice is posted.
        val tomorrow = Times.forDay(store, day.plusDays(1)) ?: return
        // The sleep span shown is from this moment to the first Fajr alarm that Planner gives for
        // tomorrow.
        val firstFajr = Planner.firstAlarm(store, tomorrow)
        val n = NotificationCompat.Builder(ctx, CH_INFO)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Time to sleep")
            .setContentText("Your Fajr alarm is at ${Fmt.time(ctx, firstFajr)}. Sleeping now gives you ${Fmt.mins(firstFajr - System.currentTimeMillis())}.")
            .setContentIntent(mainPi(ctx))
            .setTimeoutAfter(2 * 60 * 60_000L)  // passive: don't leave a stale one up for hours
            .build()
        post(ctx, ID_BEDTIME, n)
    }
}
