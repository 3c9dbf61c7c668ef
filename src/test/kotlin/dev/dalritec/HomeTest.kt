package dev.dalritec

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The jobs that start on the home screen and the screens it opens. */
class HomeTest : AppTest() {

    @Test
    fun manualLocationRefusesBadInputThenShowsPrayerTimes() {
        // Input that does not parse as "latitude, longitude" is refused with a toast and stores
        // nothing.
        val a = start(MainActivity::class.java)
        a.click("Enter it manually")
        answerDialog("abc")
        assertEquals("That doesn't look like 'latitude, longitude'.", toast())
        assertFalse(store.hasLocation)

        a.click("Enter it manually")
        // A valid pair is stored, and the home screen then shows today's times.
        answerDialog("21.4225, 39.8262")
        assertEquals(21.4225, store.lat, 1e-9)
        assertEquals(39.8262, store.lng, 1e-9)
        assertTrue(a.texts().containsAll(listOf("TODAY", "Fajr", "Sunrise", "Isha")))
    }

    @Test
    fun useMyLocationStoresTheFix() {
        // Coarse permission plus an enabled network provider; the fix is simulated after the
        // click, and idle() delivers it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val a = start(MainActivity::class.java)
        a.click("Use my location")
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 21.4225; longitude = 39.8262; time = System.currentTimeMillis()
        })
        idle()
        assertEquals(21.4225, store.lat, 1e-9)
        assertEquals(39.8262, store.lng, 1e-9)
        assertTrue("TODAY" in a.texts())
    }

    @Test
    fun homeShowsTheCurrentPrayerTodayHistoryAndMethod() {
        val t = locate()
        // Ten minutes into Dhuhr, home shows Dhuhr as NOW with its mark button. It also shows the
        // WAKE ALARM and LAST CALL headings, all six times, the 14-day history and the calculation
        // method.
        now(t.dhuhr + 10 * MIN)
        val texts = start(MainActivity::class.java).texts()
        assertTrue(texts.containsAll(listOf("NOW", "Mark Dhuhr prayed", "WAKE ALARM", "LAST CALL")))
        assertTrue(texts.containsAll(listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha")))
        assertTrue(texts.containsAll(listOf("LAST 14 DAYS", "today", "Muslim World League  ·  Standard Asr")))
    }

    @Test
    fun prayedInItsWindowLateAfterIt() {
        val t = locate()
        now(t.dhuhr + 10 * MIN)
        val a = start(MainActivity::class.java)
        // The first "Prayed" is Dhuhr's, pressed inside its window. "Late" is offered for Fajr,
        // whose window has passed, and records LATE.
        a.click("Prayed")
        assertEquals(Status.PRAYED, store.status(day, Prayer.DHUHR))
        a.click("Late")
        assertEquals(Status.LATE, store.status(day, Prayer.FAJR))
        assertTrue(a.texts().containsAll(listOf("Prayed", "Prayed late")))
    }

    @Test
    fun imUpWithACodeGoesThroughTheScanToWoke() {
        val t = locate()
        store.codes = listOf(WakeCode("Hall", "HALL-1"))
        now(t.fajr + 15 * MIN)
        val a = start(MainActivity::class.java)
        a.click("I'm up")
        val scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("verify", scan.getStringExtra("mode"))
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(Status.WOKE, store.status(day, Prayer.FAJR))
        assertEquals("You're up. Tap Prayed after Fajr", notif(Notifs.prayerId(Prayer.FAJR))!!.title())
    }

    @Test
    fun confirmingASetupStepMovesItToDoneAndHomeCountsOneLess() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The home count matches SetupActivity.openIssues, and confirming one step lowers it by
        // one once home resumes.
        val before = SetupActivity.openIssues(app)
        assertTrue("$before setup steps left" in home.get().texts())

        val setup = start(SetupActivity::class.java)
        val title = setup.views().filterIsInstance<TextView>().first { it.text == "Prayer times match your mosque" }
        all(title.parent.parent.parent as ViewGroup).filterIsInstance<TextView>().first { it.text == "I've done it" }
            .performClick()
        val texts = setup.texts()
        assertTrue(texts.indexOf("DONE") < texts.indexOf("Prayer times match your mosque"))

        home.pause().resume()
        assertTrue("${before - 1} setup steps left" in home.get().texts())
    }

    @Test
    fun aCameraPermissionDeniedForGoodOpensTheAppSettingsFromItsStep() {
        // With the camera denied, Fix asks for the permission, and a denied result (-1,
        // PERMISSION_DENIED) is passed in by hand. Earlier started activities are cleared first,
        // so only what the result opens is seen.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val setup = start(SetupActivity::class.java)
        fun fixCameraAndDeny() {
            val title = setup.views().filterIsInstance<TextView>().first { it.text == "Camera allowed" }
            all(title.parent.parent.parent as ViewGroup).filterIsInstance<TextView>().first { it.text == "Fix" }
                .performClick()
            val ask = shadowOf(setup).lastRequestedPermission
            shadowOf(setup).clearNextStartedActivities()
            setup.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        }
        // With no reason offered, the denial counts as for good, and the app's details settings
        // open.
        fixCameraAndDeny()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(setup).nextStartedActivity.action)

        // A prompt the user answers after a reason was offered opens nothing.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        fixCameraAndDeny()
        assertNull(shadowOf(setup).nextStartedActivity)
    }

    @Test
    fun settingsSaveClampsAndReplans() {
        val t = locate()
        now(t.dhuhr)
        Planner.replan(app)
        assertNotNull(alarm(Kind.FAJR_WAKE))
        val a = start(SettingsActivity::class.java)
        val fields = a.views().filterIsInstance<EditText>()
        // The first field takes the wake offset and the last the sleep hours; 500 is stored as 120
        // and 12 as 10.
        fields.first().setText("500")
        fields.last().setText("12")
        a.click("Save")
        assertEquals(120, store.wakeOffsetMin)
        assertEquals(10f, store.sleepHours)
        // 120 minutes after Fajr falls after the last call, so the wake alarm is dropped.
        assertNull(alarm(Kind.FAJR_WAKE))
        assertEquals("Saved", toast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun testWakeRingsAsATestAndTestReminderPostsTheTestNotice() {
        val t = locate()
        now(t.dhuhr)
        val a = start(MainActivity::class.java)
        // Wake sets a TEST alarm ten seconds ahead. Firing it starts both AlarmActivity and the
        // ring service, each marked as a test.
        a.click("Wake")
        assertNear(t.dhuhr + 10_000, alarm(Kind.TEST)!!.triggerAtTime)
        now(t.dhuhr + 10_000)
        fire(Kind.TEST)
        val ring = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, ring.component!!.className)
        assertTrue(ring.getBooleanExtra("test", false))
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("test", false))

        // Reminder's TEST alarm starts a NUDGE ring for Asr. The first action on its notification
        // posts the test notice and leaves Asr's status unset.
        a.click("Reminder")
        now(t.dhuhr + 20_000)
        fire(Kind.TEST)
        val nudge = shadowOf(app).nextStartedService
        assertEquals("NUDGE", nudge.getStringExtra("mode"))
        assertEquals("ASR", nudge.getStringExtra("prayer"))
        val service = Robolectric.buildService(AlarmService::class.java, nudge).create().startCommand(0, 1).get()
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        idle()
        assertEquals("Reminder test", notif(1999)!!.title())
        assertNull(store.status(day, Prayer.ASR))
    }

    @Test
    fun practiceIsRefusedDuringFajrThenRingsOnThePracticeDayUntilStopped() {
        val t = locate()
        // During Fajr, practice is refused and practiceStart stays 0.
        now(t.fajr + 5 * MIN)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().click("Start practice")
        assertEquals("Real Fajr is on now. Practice after sunrise.", toast())
        assertEquals(0L, store.practiceStart)

        // After Dhuhr, the practice wake alarm is set 15 seconds ahead for PRACTICE_DAY, and home
        // shows the practice heading. Stopping clears practiceStart and moves the wake alarm back
        // to tomorrow.
        now(t.dhuhr)
        home.pause().resume()
        home.get().click("Start practice")
        val wake = alarm(Kind.FAJR_WAKE)!!
        assertNear(t.dhuhr + 15_000, wake.triggerAtTime)
        assertEquals(Times.PRACTICE_DAY.toEpochDay(), shadowOf(wake.operation!!).savedIntent.getLongExtra("day", 0))
        assertTrue("PRACTICE MORNING" in home.get().texts())

        home.get().click("Stop practice")
        assertEquals(0L, store.practiceStart)
        assertEquals(day.plusDays(1).toEpochDay(),
            shadowOf(alarm(Kind.FAJR_WAKE)!!.operation!!).savedIntent.getLongExtra("day", 0))
    }
}
