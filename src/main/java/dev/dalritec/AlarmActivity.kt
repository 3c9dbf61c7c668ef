package dev.dalritec

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import java.time.LocalDate

/**
 * The screen every ring opens, over the lock screen. Fajr rings are answered with "I'm up" (a
 * wake code scan, or the awake check when no codes are saved) or, at the last call and the
 * check-in, with "Sleep"; bedtime and nudge rings with Prayed / Later. "type_awake" opens the
 * awake check alone, from the home screen.
 */
class AlarmActivity : BaseActivity() {

    private lateinit var mode: Mode
    private lateinit var day: LocalDate
    private var test = false
    private var typeAwake = false
    private var checking = false

    /** A scanned wake code means up at once. */
    private val scan =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) up()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = intent.getStringExtra("mode")?.let { runCatching { Mode.valueOf(it) }.getOrNull() } ?: Mode.WAKE
        day = LocalDate.ofEpochDay(intent.getLongExtra("day", LocalDate.now().toEpochDay()))
        test = intent.getBooleanExtra("test", false)
        typeAwake = intent.getBooleanExtra("type_awake", false)
        // Opened from the backup notification: the ring itself could not start before.
        if (intent.getBooleanExtra("start_service", false) && AlarmService.active == null)
            AlarmService.start(this, mode, day, test)
        render()
    }

    override fun onStart() {
        super.onStart()
        // A ring that ends at its cap closes this screen.
        AlarmService.onStopped = { finish() }
    }

    override fun onStop() {
        AlarmService.onStopped = null
        super.onStop()
    }

    private fun render() {
        val faint = alpha(Color.WHITE, 0xB3)
        val root = vbox().apply { setPadding(dp(24), dp(48), dp(24), dp(32)) }
        root.label(Fmt.time(this, System.currentTimeMillis()), 64f, Color.WHITE, top = 0).apply {
            typeface = Fonts.light; gravity = Gravity.CENTER
        }
        root.label(Notifs.alarmTitle(mode) + (if (test) " (test)" else ""), 24f, Color.WHITE, true, 8)
            .gravity = Gravity.CENTER
        root.spacer()

        val fajr = mode == Mode.WAKE || mode == Mode.CRITICAL || mode == Mode.RECHECK
        // Bedtime is for Isha; a nudge names its prayer.
        val prayer = if (mode == Mode.BEDTIME) Prayer.ISHA
            else intent.getStringExtra("prayer")?.let { runCatching { Prayer.valueOf(it) }.getOrNull() }
        when {
            typeAwake || checking -> awakeCheck(root, faint)
            fajr -> root.btn("I'm up", Btn.PRIMARY, 16) { imUp() }
            prayer != null -> {
                root.btn("Prayed", Btn.GOOD, 16) { answer { ActionReceiver.markPrayed(this, day, prayer) } }
                root.btn("Later", Btn.GHOST) { answer { ActionReceiver.later(this, day, prayer, false) } }
            }
        }
        if (!typeAwake && (mode == Mode.CRITICAL || mode == Mode.RECHECK))
            root.btn("Sleep", Btn.DANGER) { answer { sleep() } }

        setScreen(root, background = gradient(Pal.ALARM, 0, GradientDrawable.Orientation.TOP_BOTTOM))
    }

    /** A test ring records nothing: every answer only stops it. Each answer closes the screen. */
    private fun answer(act: () -> Unit) {
        if (test) AlarmService.stop(this) else act()
        finish()
    }

    /** A test ring stops here; a real one asks for a scan, or the awake check with no codes saved. */
    private fun imUp() {
        if (test) answer {}
        else if (Store(this).codes.isNotEmpty())
            scan.launch(Intent(this, ScanActivity::class.java).putExtra("mode", "verify"))
        else {
            checking = true; render()
        }
    }

    /** A short random code typed into a field that won't paste. */
    private fun awakeCheck(root: LinearLayout, faint: Int) {
        val code = (1..5).map { CODE_CHARS.random() }.joinToString("")
        val card = root.card(16, alpha(Color.BLACK, 0x40), stroke = null)
        card.label("Type this code to show you're awake", 14f, faint, top = 0)
        card.label(code, 36f, Color.WHITE, true, 6).letterSpacing = 0.3f
        val field = NoPasteEditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(Pal.TEXT)
            textSize = 20f
            background = rounded(Pal.SURFACE2, 12, Pal.BORDER)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        card.addFull(field, 12)
        card.btn("Check", Btn.PRIMARY, 12) {
            if (field.text.toString().trim().equals(code, ignoreCase = true)) awake()
            else {
                toast(this, "That's not the code. Try again.")
                field.setText("")
            }
        }
    }

    /**
     * The first pass on a day is a proof: the ring stops and a check-in is set. From
     * Planner.confirmAfterMs after that proof, passing again means up.
     */
    private fun awake() {
        val s = Store(this)
        val now = System.currentTimeMillis()
        val confirm = Planner.confirmFrom(s, day)
        when {
            confirm == null -> {
                s.awakeProofAt = now
                s.awakeProofDay = day.toEpochDay()
                askAgain(s, now)
                ActionReceiver.stopFajrRing(this)
                Planner.replan(this)
                toast(this, "Good. Stay up: the check-in alarm rings ${Fmt.dayTime(this, s.recheckAt)}.")
                finish()
            }
            now >= confirm -> up()
            else -> toast(this, "Stay up. From ${Fmt.time(this, confirm)} you can confirm.")
        }
    }

    private fun up() {
        ActionReceiver.fajrUp(this, day)
        finish()
    }

    /** "Sleep" at the last call or the check-in; the last call counts it and may ask once more. */
    private fun sleep() {
        val s = Store(this)
        s.setStatus(day, Prayer.FAJR, Status.SLEPT)
        if (mode == Mode.CRITICAL) {
            // Practice is not counted: nothing is saved to the history.
            if (!Times.isPractice(day))
                toast(this, "That's the ${Fmt.ordinal(s.incSlept(day))} time this month you chose sleep.")
            if (s.recheckEnabled) askAgain(s, System.currentTimeMillis())
        }
        AlarmService.stop(this)
        Planner.replan(this)
    }

    /** The check-in: one more ring, Planner.recheckDelayMs after [now]. */
    private fun askAgain(s: Store, now: Long) {
        s.recheckAt = now + Planner.recheckDelayMs(s, day)
        s.recheckDay = day.toEpochDay()
    }

    companion object {
        // No look-alike letters or digits.
        private const val CODE_CHARS = "ACDEFHJKMNPRTUVWXY34679"
    }
}
