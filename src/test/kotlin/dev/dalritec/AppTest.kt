package dev.dalritec

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Shared set-up: a time zone in which it is about noon now, so LocalDate.now() holds for the run, and
 * a location whose prayer times follow that zone's clock. robolectric.properties instruments the
 * app's package, so its System.currentTimeMillis() is Robolectric's clock, set with [now].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val store by lazy { Store(app) }
    lateinit var day: LocalDate
    private var lng = 0.0
    val MIN = 60_000L

    @Before
    fun zoneAndPermissions() {
        val offset = Math.floorMod(24 - Instant.now().atZone(ZoneOffset.UTC).hour, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        lng = offset * 15.0
        day = LocalDate.now()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        AlarmService.active = null
        AlarmService.onStopped = null
    }

    /** Stores the location and returns today's times there. */
    fun locate(): DayTimes {
        store.lat = 21.4225; store.lng = lng
        return Times.forDay(store, day)!!
    }

    fun now(ms: Long) = SystemClock.setCurrentTimeMillis(ms)
    /** Adhan's times carry the real clock's milliseconds, so two computations differ by under 1 s. */
    fun assertNear(expected: Long, actual: Long?) = assertTrue("$expected ~ $actual", actual != null && abs(expected - actual) < 1000)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> start(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    fun Activity.views() = all(window.decorView)
    fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    fun Activity.click(text: String) {
        views().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick(); idle()
    }

    /** Types into the latest dialog's field and presses its positive button. */
    fun answerDialog(text: String? = null) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (text != null) all(d.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun notif(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    fun alarm(k: Kind) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { shadowOf(it.operation!!).savedIntent.action == "dev.dalritec.ALARM.${k.name}" }

    /** Delivers what AlarmManager would: the alarm's broadcast to AlarmReceiver. */
    fun fire(k: Kind) { alarm(k)!!.operation!!.send(); idle() }
    fun broadcast(k: Kind, d: LocalDate = day) {
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("kind", k.name).putExtra("day", d.toEpochDay()))
        idle()
    }
}
