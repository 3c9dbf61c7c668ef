/*
 * Each test opens AlarmActivity for one ring mode, from the intent a FAJR_WAKE broadcast starts or
 * through [screen]. It presses the screen's buttons, then checks what Store holds, the scheduled
 * alarms and whether the screen is finishing.
 */
package dev.dalritec

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** AlarmActivity: the screen every ring opens. */
class AlarmScreenTest : AppTest() {

    /**
     * Carries the mode's name, the day and the test flag, the extras AlarmActivity reads in
     * onCreate.
     */
    private fun screen(mode: Mode, test: Boolean = false) = start(AlarmActivity::class.java,
        Intent(app, AlarmActivity::class.java).putExtra("mode", mode.name)
            .putExtra("day", day.toEpochDay()).putExtra("test", test))

    /** Types [code], or the code the awake check shows, and presses Check. */
    private fun AlarmActivity.answerCheck(code: String? = null) {
        // The awake check's card holds the prompt, the code, then the field, so the shown code is
        // the field's previous sibling; single() fails if no check is open.
        val field = views().filterIsInstance<NoPasteEditText>().single()
        val card = field.parent as ViewGroup
        field.setText(code ?: (card.getChildAt(card.indexOfChild(field) - 1) as TextView).text)
        click("Check")
    }

    @Test
    fun fajrWakeOpensTheScreenAndTheAwakeCheckRecordsTheProofAndCheckIn() {
        val t = locate()
        now(t.fajr + 15 * MIN)
        broadcast(Kind.FAJR_WAKE)
        assertEquals("WAKE", shadowOf(app).nextStartedService.getStringExtra("mode"))
        // Opens the activity intent the broadcast started, as the system would.
        val a = start(AlarmActivity::class.java, shadowOf(app).nextStartedActivity)
        assertTrue("Fajr: time to wake up" in a.texts())

        a.click("I'm up")
        a.answerCheck("WRONG")
        assertEquals("That's not the code. Try again.", toast())
        assertEquals(0L, store.awakeProofAt)

        // A correct answer records the proof at now and sets the check-in five minutes later, with
        // its FAJR_RECHECK alarm. Fajr's status stays unset and the screen closes.
        val proof = t.fajr + 15 * MIN
        a.answerCheck()
        assertNear(proof, store.awakeProofAt)
        assertEquals(day.toEpochDay(), store.awakeProofDay)
        assertEquals(store.awakeProofAt + 5 * MIN, store.recheckAt)
        assertEquals(day.toEpochDay(), store.recheckDay)
        assertNear(store.recheckAt, alarm(Kind.FAJR_RECHECK)!!.triggerAtTime)
        assertNull(store.status(day, Prayer.FAJR))
        assertTrue(a.isFinishing)
    }

    @Test
    fun passingTheCheckAgainAtTheCheckInMarksWoke() {
        val t = locate()
        // The state a first proof leaves, from five minutes back, with now at the check-in; a pass
        // here is late enough to count as up.
        store.awakeProofAt = t.fajr + 15 * MIN
        store.awakeProofDay = day.toEpochDay()
        store.recheckAt = t.fajr + 20 * MIN
        store.recheckDay = day.toEpochDay()
        now(t.fajr + 20 * MIN)
        val a = screen(Mode.RECHECK)
        a.click("I'm up")
        a.answerCheck()
        assertEquals(Status.WOKE, store.status(day, Prayer.FAJR))
        // Marking up clears both the check-in and the proof.
        assertEquals(0L, store.recheckAt)
        assertEquals(0L, store.awakeProofAt)
        assertTrue(a.isFinishing)
    }

    @Test
    fun sleepAtTheLastCallIsCountedAndAsksAgainOnlyWhenEnabled() {
        val t = locate()
        // Sleep at the last call is counted as the first this month, so the toast says "1st". With
        // recheckEnabled on here, a check-in is set after now.
        now(t.sunrise - 30 * MIN)
        screen(Mode.CRITICAL).click("Sleep")
        assertEquals(Status.SLEPT, store.status(day, Prayer.FAJR))
        assertEquals(1, store.sleptThisMonth(day))
        assertEquals("That's the 1st time this month you chose sleep.", toast())
        assertTrue(store.recheckAt > t.sunrise - 30 * MIN)

        // recheckAt is zeroed first, so the last assert shows that no check-in is set while it is
        // turned off.
        store.recheckEnabled = false
        store.recheckAt = 0
        screen(Mode.CRITICAL).click("Sleep")
        assertEquals(2, store.sleptThisMonth(day))
        assertEquals(0L, store.recheckAt)
    }

    @Test
    fun bedtimePrayedMarksIshaAndCloses() {
        val t = locate()
        // Two hours after Isha, bedtime shows the Isha line, and Prayed marks Isha.
        now(t.isha + 2 * 3600_000L)
        val a = screen(Mode.BEDTIME)
        assertTrue("Pray Isha before you sleep" in a.texts())
        a.click("Prayed")
        assertEquals(Status.PRAYED, store.status(day, Prayer.ISHA))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aTestRingRecordsNothingAndStopsTheRing() {
        val t = locate()
        now(t.fajr + 15 * MIN)
        val a = screen(Mode.WAKE, test = true)
        assertTrue("Fajr: time to wake up (test)" in a.texts())
        a.click("I'm up")
        assertTrue(a.isFinishing)
        assertNull(store.status(day, Prayer.FAJR))
        assertEquals(0L, store.awakeProofAt)
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
