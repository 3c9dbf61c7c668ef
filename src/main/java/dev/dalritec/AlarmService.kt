package dev.dalritec

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Foreground service that rings an alarm: it shows the ringing (or nudging) notification, plays the
 * alarm ringtone on the alarm stream (falling back to a repeating ToneGenerator beep), holds a wake
 * lock and vibrates.
 *
 * The ring ends when the service is stopped, or when its cap runs out; in the latter case the
 * unanswered-ring follow-up runs in [onDestroy].
 */
class AlarmService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var savedVolume = -1
    // Set when the ring ends by reaching its cap rather than by a stop request.
    private var stoppedByCap = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Mode.valueOf throws on a bad name, so parse leniently; a missing mode stops the service below.
        val mode = intent?.getStringExtra(EXTRA_MODE)?.let { runCatching { Mode.valueOf(it) }.getOrNull() }

        val day = intent?.getLongExtra(EXTRA_DAY, LocalDate.now().toEpochDay())?.let { LocalDate.ofEpochDay(it) } ?: LocalDate.now()
        val test = intent?.getBooleanExtra(EXTRA_TEST, false) ?: false
        val prayer = intent?.getStringExtra(EXTRA_PRAYER)?.let { runCatching { Prayer.valueOf(it) }.getOrNull() }

        Notifs.ensureChannels(this)
        val notification = if (mode == Mode.NUDGE && prayer != null) Notifs.nudging(this, prayer, day, test)
                           else Notifs.ringing(this, mode ?: Mode.WAKE, day, test)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service may have been launched with startForegroundService, which requires
            // startForeground soon after. So it comes before the mode and cap checks, even for a
            // ring that stops at once.
            startForeground(Notifs.ID_RINGING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(Notifs.ID_RINGING, notification)
        }

        Notifs.cancel(this, Notifs.ID_FALLBACK)

        // A ring without a mode, or whose cap has already run out, does not start.
        val cap = if (mode == null) 0L else ringCap(mode, day, test, prayer)
        if (mode == null || cap <= 0L) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Publish the active ring so the unanswered-ring follow-up can read it later.
        active = Intent(intent)
        // Cleared on every start so a cap flag from a replaced ring cannot trigger the follow-up.
        stoppedByCap = false
        // While a nudge rings, the prayer's own notification is cleared.
        if (mode == Mode.NUDGE && prayer != null) Notifs.cancel(this, Notifs.prayerId(prayer))

        // A restart replaces the current ring, so the old cap timer, beep loop and volume ramp are
        // dropped here.
        handler.removeCallbacksAndMessages(null)
        // Restoring the previous ring's saved volume before startOutput reads it again means
        // savedVolume holds the user's own level, not a level an earlier ring raised.
        stopOutput()
        // The lock outlives the cap timer by the margin, e.g. a 5-minute bedtime ring holds it for
        // 310,000 ms. onDestroy releases it earlier.
        val ms = cap + WAKE_LOCK_MARGIN_MS
        acquireWakeLock(ms)
        startOutput(mode)
        // This is the only place that sets stoppedByCap. A stop through stop() or stopService
        // leaves it false, so onDestroy skips the follow-up.
        handler.postDelayed({ stoppedByCap = true; stopSelf() }, cap)

        // If the process is killed, the same intent comes back and the cap is worked out again
        // from the current time.
        return START_REDELIVER_INTENT
    }

    /**
     * How long the ring may last at most: a fixed cap for test rings, otherwise the mode's cap,
     * further limited to two minutes on practice days.
     */
    private fun ringCap(mode: Mode, day: LocalDate, test: Boolean, prayer: Prayer?): Long {
        if (test) return TEST_TIMEOUT_MS
        // The cap counts from now, so after sunrise or the window end, sunrise - start goes
        // negative and the ring does not start. For example, a wake ring 4 minutes before sunrise
        // gets min(600,000, 240,000) = 240,000 ms.
        val start = System.currentTimeMillis()
        val s = Store(this)
        val full = fullCap(s, start, mode, day, prayer)
        // A zero or negative cap stays that way here, so practice days never revive a ring.
        return if (Times.isPractice(day)) minOf(full, PRACTICE_TIMEOUT_MS) else full
    }

    private fun fullCap(s: Store, start: Long, mode: Mode, day: LocalDate, prayer: Prayer?): Long = when (mode) {
        Mode.WAKE -> {
            val t = Times.forDay(s, day) ?: return 0L
            // Fajr already done: no ring. Otherwise ring no later than sunrise.
            if (Planner.fajrDone(s.status(day, Prayer.FAJR))) 0L
            else minOf(WAKE_TIMEOUT_MS, t.sunrise - start)
        }
        Mode.BEDTIME -> if (Planner.prayed(s, day, Prayer.ISHA)) 0L else BEDTIME_TIMEOUT_MS
        // A recheck with awake proof for this day rings shorter; both stop at sunrise.
        Mode.RECHECK -> {
            val t = Times.forDay(s, day) ?: return 0L
            // Awake proof counts only when one was recorded and its day is this ring's day.
            val ms = if (s.awakeProofAt > 0 && s.awakeProofDay == day.toEpochDay()) RECHECK_TIMEOUT_MS
                     else RECHECK_LONG_TIMEOUT_MS
            if (Planner.fajrDone(s.status(day, Prayer.FAJR))) 0L else minOf(ms, t.sunrise - start)
        }
        Mode.CRITICAL -> {
            val t = Times.forDay(s, day) ?: return 0L
            if (Planner.fajrDone(s.status(day, Prayer.FAJR))) 0L else minOf(CRITICAL_TIMEOUT_MS, t.sunrise - start)
        }
        Mode.NUDGE -> {
            if (prayer == null) 0L
            else {
                val t = Times.forDay(s, day) ?: return 0L
                // Bounded by the end of the prayer's window.
                if (Planner.prayed(s, day, prayer)) 0L else Times.end(s, t, prayer) - start
            }
        }
    }

    private fun acquireWakeLock(ms: Long) {
        val pm = getSystemService(PowerManager::class.java)
        // The previous lock is released before it is replaced, so a restart does not leave an
        // older lock held.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalritec:alarm").apply {
            acquire(ms)
        }
    }

    // ---- Sound + vibration --------------------------------------------------------------------

    private fun startOutput(mode: Mode) {
        if (mode == Mode.NUDGE) {
            // A nudge only vibrates; the long pause at the end spaces out the repeats.
            vibrate(longArrayOf(0, 700, 300, 700, 2300))
            return
        }
        val am = getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
        // Critical and recheck ring at full volume; the others at 70% at least, never below the
        // current level. The saved level is restored in stopOutput().
        val target = when (mode) {
            Mode.CRITICAL, Mode.RECHECK -> max
            else -> maxOf(savedVolume, (max * 0.7).roundToInt())
        }
        // If the system refuses the volume change, the ring still goes ahead at the current level.
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0) }

        // Falls back to the system default alarm sound when no alarm tone is set.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        var created: MediaPlayer? = null
        player = try {
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setWakeMode(this@AlarmService, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(this@AlarmService, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            created?.release()
            null
        }

        if (player == null) {
            // Fallback: a beep on the alarm stream, repeated every 1.5 seconds until the service stops.
            tone = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }.getOrNull()
            val beep = object : Runnable {
                override fun run() {
                    tone?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1000)
                    handler.postDelayed(this, 1500)
                }
            }
            handler.post(beep)
        } else if (mode == Mode.WAKE || mode == Mode.BEDTIME) {
            // Start quiet and ramp up to full volume.
            var vol = 0.25f
            player?.setVolume(vol, vol)
            val ramp = object : Runnable {
                override fun run() {
                    // Going from 0.25 in steps of 0.075 reaches 1.0 after 10 steps, so full volume
                    // comes after about 25 seconds. The coercion makes the last step land on
                    // exactly 1 and end the loop.
                    vol = (vol + 0.075f).coerceAtMost(1f)
                    runCatching { player?.setVolume(vol, vol) }
                    if (vol < 1f) handler.postDelayed(this, 2500)
                }
            }
            handler.postDelayed(ramp, 2500)
        }

        // Repeat index 0 loops 800 ms on and 600 ms off until stopOutput cancels it.
        vibrate(longArrayOf(0, 800, 600))
    }

    private fun vibrate(pattern: LongArray) {
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
        }
        val effect = VibrationEffect.createWaveform(pattern, 0)
        if (Build.VERSION.SDK_INT >= 33) {
            vibrator?.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        }
    }

    // ---- Teardown ------------------------------------------------------------------------------

    private fun stopOutput() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { tone?.release() }
        tone = null
        vibrator?.cancel()
        // -1 means no volume was changed, as for a nudge. Resetting it keeps a second stopOutput
        // call from restoring again.
        if (savedVolume >= 0) {
            runCatching { getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0) }
            savedVolume = -1
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        stopOutput()
        wakeLock?.let { if (it.isHeld) it.release() }
        // active is cleared before the follow-up runs, so it already reads as no ring sounding.
        val ended = active
        active = null
        if (stoppedByCap) {
            onStopped?.invoke()
            // A failing follow-up must not keep super.onDestroy from running.
            ended?.let { runCatching { afterUnanswered(it) } }
        }
        super.onDestroy()
    }

    /**
     * Reacts to a ring that reached its cap with no answer: an unanswered bedtime ring schedules
     * the Isha reminder, an unanswered nudge posts the missed-prayer notification. Test rings
     * change nothing.
     */
    private fun afterUnanswered(i: Intent) {
        if (i.getBooleanExtra(EXTRA_TEST, false)) return
        val ring = i.getStringExtra(EXTRA_MODE)?.let { runCatching { Mode.valueOf(it) }.getOrNull() } ?: return
        // A missing day falls back to today, the same as in onStartCommand.
        val day = LocalDate.ofEpochDay(i.getLongExtra(EXTRA_DAY, LocalDate.now().toEpochDay()))
        val ctx = this
        val s = Store(ctx)
        when (ring) {
            Mode.BEDTIME -> {
                if (!Planner.prayed(s, day, Prayer.ISHA)) ActionReceiver.later(ctx, day, Prayer.ISHA, false)
            }
            Mode.NUDGE -> {
                val prayer = i.getStringExtra(EXTRA_PRAYER)
                    ?.let { runCatching { Prayer.valueOf(it) }.getOrNull() } ?: return
                if (!Planner.prayed(s, day, prayer)) Notifs.missed(ctx, prayer, day)
            }
            else -> Unit
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_DAY = "day"
        const val EXTRA_TEST = "test"
        const val EXTRA_PRAYER = "prayer"

        private const val WAKE_TIMEOUT_MS = 10 * 60_000L
        private const val BEDTIME_TIMEOUT_MS = 5 * 60_000L
        private const val RECHECK_TIMEOUT_MS = 10 * 60_000L
        private const val RECHECK_LONG_TIMEOUT_MS = 30 * 60_000L
        private const val CRITICAL_TIMEOUT_MS = 30 * 60_000L
        private const val TEST_TIMEOUT_MS = 3 * 60_000L
        private const val PRACTICE_TIMEOUT_MS = 2 * 60_000L
        private const val WAKE_LOCK_MARGIN_MS = 10_000L

        /** The intent of the ring currently sounding, or null when none is. */
        @Volatile
        var active: Intent? = null

        /** Invoked when a ring ends by reaching its cap with no answer. */
        @Volatile
        var onStopped: (() -> Unit)? = null

        fun intentFor(ctx: Context, mode: Mode, day: LocalDate, test: Boolean, prayer: Prayer? = null): Intent =
            Intent(ctx, AlarmService::class.java)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_DAY, day.toEpochDay())
                .putExtra(EXTRA_TEST, test)
                .apply { prayer?.let { putExtra(EXTRA_PRAYER, it.name) } }

        /**
         * Starts (or re-starts, replacing the current ring) the ringing service as a foreground
         * service.
         */
        fun start(ctx: Context, mode: Mode, day: LocalDate, test: Boolean, prayer: Prayer? = null) {
            ContextCompat.startForegroundService(ctx, intentFor(ctx, mode, day, test, prayer))
        }

        fun activeMode(): Mode? = active?.getStringExtra(EXTRA_MODE)?.let { runCatching { Mode.valueOf(it) }.getOrNull() }

        /** Which prayer is sounding, or null. */
        fun activePrayer(): Prayer? = active?.getStringExtra(EXTRA_PRAYER)?.let { runCatching { Prayer.valueOf(it) }.getOrNull() }

        fun stop(ctx: Context) {
            // Ends the ring without setting stoppedByCap, so no unanswered-ring follow-up runs.
            ctx.stopService(Intent(ctx, AlarmService::class.java))
        }
    }
}
