/*
 * Each test stores a location and sets Robolectric's clock relative to that day's prayer times. It
 * then acts through Planner.replan, an AlarmReceiver or ActionReceiver broadcast, or a directly
 * built AlarmService. Afterwards it checks the stored status, the shadow AlarmManager's alarms and
 * the posted notifications. Running rings are moved on by advancing the main looper's clock.
 */
package dev.dalritec

import android.app.Service
import android.content.Intent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Planning, firing, ringing and the notification actions. */
class AlarmFlowTest : AppTest() {

    /**
     * Runs create and one start command for a real, not test, ring, as the system would; the
     * controller is returned so a test can destroy it later.
     */
    private fun ring(mode: Mode, prayer: Prayer? = null, d: java.time.LocalDate = day): ServiceController<AlarmService> =
        Robolectric.buildService(AlarmService::class.java, AlarmService.intentFor(app, mode, d, false, prayer))
            .create().startCommand(0, 1)

    /**
     * Sent explicitly to ActionReceiver with the prayer's name and the day; idling lets the
     * receiver finish before the asserts.
     */
    private fun action(action: String, p: Prayer) {
        app.sendBroadcast(Intent(action).setClass(app, ActionReceiver::class.java)
            .putExtra("prayer", p.name).putExtra("day", day.toEpochDay()))
        idle()
    }

    @Test
    fun replanSchedulesFajrAndRemindersAndDropsAPrayedOnesReminder() {
        val t = locate()
        // Just after Dhuhr today's Fajr has passed, so both Fajr alarms target tomorrow: wake 10
        // minutes after Fajr, last call 30 minutes before sunrise. Asr's reminders stay today, at
        // Asr and 40 minutes before Maghrib.
        now(t.dhuhr + MIN)
        Planner.replan(app)
        val tomorrow = Times.forDay(store, day.plusDays(1))!!
        assertNear(tomorrow.fajr + 10 * MIN, alarm(Kind.FAJR_WAKE)!!.triggerAtTime)
        assertNear(tomorrow.sunrise - 30 * MIN, alarm(Kind.FAJR_CRITICAL)!!.triggerAtTime)
        assertNear(t.asr, alarm(Kind.ASR_START)!!.triggerAtTime)
        assertNear(t.maghrib - 40 * MIN, alarm(Kind.ASR_FINAL)!!.triggerAtTime)

        // Once Asr is prayed today, its start reminder moves to tomorrow's Asr.
        store.setStatus(day, Prayer.ASR, Status.PRAYED)
        Planner.replan(app)
        assertNear(tomorrow.asr, alarm(Kind.ASR_START)!!.triggerAtTime)
    }

    @Test
    fun startReminderThenItsPrayedActionMarksAndClearsIt() {
        val t = locate()
        now(t.dhuhr + MIN)
        broadcast(Kind.DHUHR_START)
        val n = notif(Notifs.prayerId(Prayer.DHUHR))!!
        assertEquals("Dhuhr has started", n.title())
        // The first action is Prayed: it marks Dhuhr and removes the notification.
        n.actions[0].actionIntent.send()
        idle()
        assertEquals(Status.PRAYED, store.status(day, Prayer.DHUHR))
        assertNull(notif(Notifs.prayerId(Prayer.DHUHR)))

        // Prayed for Asr after Maghrib, past its window, is stored as LATE.
        now(t.maghrib + MIN)
        action(Notifs.ACTION_PRAYED, Prayer.ASR)
        assertEquals(Status.LATE, store.status(day, Prayer.ASR))
    }

    @Test
    fun laterSetsTheNagOrTheSnoozeOnlyWithinTheWindow() {
        val t = locate()
        now(t.asr + 10 * MIN)
        // Later, pressed ten minutes into Asr, sets the nag ten minutes on, at Asr + 20 minutes,
        // and schedules the NUDGE alarm for it.
        action(Notifs.ACTION_LATER, Prayer.ASR)
        assertEquals(t.asr + 20 * MIN, store.nagAt)
        assertEquals("ASR", store.nagPrayer)
        assertEquals("Asr not prayed yet", notif(Notifs.prayerId(Prayer.ASR))!!.title())
        assertNear(t.asr + 20 * MIN, alarm(Kind.NUDGE)!!.triggerAtTime)

        // Dhuhr's window ended at Asr: nothing is set.
        action(Notifs.ACTION_LATER, Prayer.DHUHR)
        assertEquals("ASR", store.nagPrayer)

        now(t.isha + 10 * MIN)
        // For Isha, Later sets the snooze and its day instead of the nag.
        action(Notifs.ACTION_LATER, Prayer.ISHA)
        assertEquals(t.isha + 20 * MIN, store.snoozeAt)
        assertEquals(day.toEpochDay(), store.snoozeDay)
    }

    @Test
    fun bedtimeWithIshaPrayedPostsTheSleepNote() {
        val t = locate()
        now(t.isha + 30 * MIN)
        store.setStatus(day, Prayer.ISHA, Status.PRAYED)
        broadcast(Kind.BEDTIME)
        assertEquals("Time to sleep", notif(Notifs.ID_BEDTIME)!!.title())
        // With Isha prayed, bedtime posts only the note and starts no ring service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun wakeRingRunsInTheForegroundWithTheRingingNotification() {
        val t = locate()
        now(t.fajr + 15 * MIN)
        val service = ring(Mode.WAKE).get()
        assertEquals("Fajr: time to wake up", shadowOf(service).lastForegroundNotification.title())
        assertEquals(Mode.WAKE, AlarmService.activeMode())
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unansweredNudgeEndsAtTheWindowAndPostsTheMissedNotice() {
        val t = locate()
        // The nudge starts a minute before Maghrib closes Asr's window, and 61 seconds on it has
        // stopped itself. destroy runs its teardown before the missed notice and the cleared
        // active are checked.
        now(t.maghrib - MIN)
        val c = ring(Mode.NUDGE, Prayer.ASR)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        c.destroy()
        assertEquals("Asr time is over", notif(Notifs.prayerId(Prayer.ASR))!!.title())
        assertNull(AlarmService.active)
    }

    @Test
    fun capsStopARingPastSunriseAndAPracticeRingAfterTwoMinutes() {
        val t = locate()
        // A ring started a minute past sunrise stops itself at once.
        now(t.sunrise + MIN)
        val late: Service = ring(Mode.WAKE).get()
        assertTrue(shadowOf(late).isStoppedBySelf)
        assertNull(AlarmService.active)

        // The practice ring runs for two minutes at most: it is still running at 119 seconds and
        // stopped at 121.
        store.practiceStart = t.sunrise + MIN
        val practice = ring(Mode.WAKE, d = Times.PRACTICE_DAY).get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
        assertFalse(shadowOf(practice).isStoppedBySelf)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(practice).isStoppedBySelf)
    }
}
