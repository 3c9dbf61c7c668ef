/*
 * Builds the app's main screen from scratch on every render, using stored state from Store and the
 * day's prayer times from Times. onResume reschedules alarms and then renders. render adds a
 * header and banners, plus a practice card while practice runs, and then one of three layouts: a
 * welcome card when there is no location, an error card when times can't be computed, or the full
 * hero, today, history and tools cards. Button handlers change state through ActionReceiver, Store
 * or Planner and then call render again, so the screen always reflects the latest state. While
 * practice runs, a main-thread Handler re-renders every 5 seconds, and onPause removes it. scanDay
 * carries the target day across the wake-code scan and survives recreation through the saved
 * instance state.
 */
package dev.dalritec

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : BaseActivity() {

    /**
     * The day a wake-code scan was launched for. It defaults to today, imUp sets it just before
     * launching the scanner, and the scan result callback reads it.
     */
    private var scanDay: LocalDate = LocalDate.now()

    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. Only RESULT_OK marks Fajr as up, so a
     * cancelled scan changes nothing.
     */
    private val scan =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) fajrUp(scanDay)
        }

    // Refreshes the screen every 5 seconds while a practice morning runs
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Each run renders and then queues itself again, so the loop continues until onPause or a
     * render with no practice removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            ticker.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A scan still open when the screen was recreated reports back for the day it was opened for.
        savedInstanceState?.let { scanDay = LocalDate.ofEpochDay(it.getLong("scan_day")) }
        // Notification channels are ensured at startup, before any permission request or alarm
        // scheduling from this screen.
        Notifs.ensureChannels(this)
        val s = Store(this)
        // A negative firstDay means tracking has not started yet. It is set once, to the first
        // launch day, and the history card greys out any day before it.
        if (s.firstDay < 0) s.firstDay = LocalDate.now().toEpochDay()
        // Ask for notifications once.
        if (Build.VERSION.SDK_INT >= 33 && !s.askedNotif &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is saved before the request is launched, so the question is asked at most
            // once, even if the user dismisses it.
            s.askedNotif = true
            // notifPerm is declared below, but as a property initializer it is registered when the
            // activity is constructed, well before onCreate runs.
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Whatever the answer, the screen is rebuilt so it reflects the new permission state.
     */
    private val notifPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as an epoch-day long and restored with LocalDate.ofEpochDay in onCreate.
        outState.putLong("scan_day", scanDay.toEpochDay())
    }

    override fun onResume() {
        super.onResume()
        // Alarms are rescheduled before rendering, so the upcoming-alarm times in the hero are
        // read after any state change made while the screen was away.
        Planner.replan(this)
        render()
    }

    override fun onPause() {
        // Stops the periodic refresh while the screen is hidden. The render in onResume starts it
        // again if practice is still running.
        ticker.removeCallbacks(tick)
        super.onPause()
    }

    // ── render ──────────────────────────────────────────────────────────────

    private fun render() {
        // A fresh Store and clock reading on each call, so every section of one render sees the
        // same "now".
        val s = Store(this)
        val now = System.currentTimeMillis()
        val today = LocalDate.now()

        // A new view tree is built every time, and setScreen swaps it in whole, so no view from
        // the previous render is reused.
        val root = vbox().apply { setPadding(dp(20), dp(12), dp(20), dp(32)) }
        header(root, today)

        // A ringing alarm is never allowed to be invisible on this screen
        AlarmService.active?.takeIf { AlarmService.activeMode() != Mode.NUDGE }?.let { live ->
            banner(root, "An alarm is ringing", "Tap to open it", Pal.BAD) {
                // Opens the ringing alarm's own screen, passing the live alarm's extras so it
                // shows the same alarm.
                startActivity(
                    Intent(this, AlarmActivity::class.java)
                        .putExtras(live).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        // A live practice morning gets its card on top and a periodic refresh
        ticker.removeCallbacks(tick)
        // practiceStart greater than 0 means a practice morning is running, and stopPractice
        // resets it to 0.
        if (s.practiceStart > 0) {
            practiceCard(root, s, now)
            ticker.postDelayed(tick, 5_000)
        }

        val openIssues = SetupActivity.openIssues(this)
        if (openIssues > 0) {
            banner(
                root, "$openIssues setup step${if (openIssues > 1) "s" else ""} left",
                "Until these are done, the alarm may not ring on a locked phone.", Pal.ACCENT
            ) {
                startActivity(Intent(this, SetupActivity::class.java))
            }
        }

        // Without a location there are no times to show, so only the welcome card follows the
        // banners.
        if (!s.hasLocation) {
            welcome(root)
            setScreen(root)
            return
        }

        val t = Times.forDay(s, today)
        // A null result from Times.forDay means the times can't be computed. The tools card is
        // still shown so Settings remains reachable.
        if (t == null) {
            root.card(16).label(
                "Couldn't calculate prayer times for this location. Check it in Settings.",
                15f, Pal.BAD, top = 0
            )
            root.caption("More")
            toolsCard(root, s)
            setScreen(root)
            return
        }

        hero(root, s, t, now, today)
        root.caption("Today")
        todayCard(root, s, t, now, today)
        root.caption("Last 14 days")
        historyCard(root, s, today, now)
        root.caption("More")
        toolsCard(root, s)

        // Uses the method's display name when Times.methods has one, otherwise the raw stored key.
        val method = Times.methods[s.method] ?: s.method
        val madhab = if (s.madhab == "HANAFI") "Hanafi Asr" else "Standard Asr"
        root.label("$method  ·  $madhab", 12f, Pal.FAINT, top = 24).gravity = Gravity.CENTER

        setScreen(root)
    }

    // ── header ──────────────────────────────────────────────────────────────

    private fun header(root: LinearLayout, today: LocalDate) {
        val row = hbox()
        row.addView(logo(44))
        val col = vbox().apply { setPadding(dp(12), 0, 0, 0) }
        col.label("Salah Guard", 20f, bold = true, top = 0)
        // Locale.US keeps weekday and month names in English whatever the device locale is.
        val d = today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.US))
        col.label(d, 13f, Pal.MUTED, top = 0)
        row.addWeighted(col)
        root.addFull(row, 4)
    }

    private fun banner(
        root: LinearLayout, title: String, sub: String, color: Int, onClick: () -> Unit
    ) {
        val row = hbox().apply {
            setPadding(dp(16), dp(14), dp(12), dp(14))
            // The fill and the border are the banner color at different alpha levels, 0x1A and
            // 0x4D.
            background = pressable(alpha(color, 0x1A), 16, alpha(color, 0x4D))
            isClickable = true
            setOnClickListener { onClick() }
        }
        row.addView(dot(color, 10))
        val col = vbox().apply { setPadding(dp(12), 0, dp(8), 0) }
        col.label(title, 15f, color, true, 0)
        col.label(sub, 13f, Pal.MUTED, top = 2)
        row.addWeighted(col)
        row.addView(textView("›", 24f, color))
        root.addFull(row, 14)
    }

    // ── first run ───────────────────────────────────────────────────────────

    private fun welcome(root: LinearLayout) {
        val card = vbox(24).apply { background = gradient(Pal.DAWN, 24) }
        card.label("Assalamu alaikum", 26f, Color.WHITE, true, 0)
        card.label(
            "First, your location. Prayer times are calculated on the phone from it. Nothing is sent anywhere.",
            15f, alpha(Color.WHITE, 0xCC), top = 8
        )
        card.btn("Use my location", Btn.PRIMARY, 20) {
            // Both location paths re-render once they finish, so the full screen replaces the
            // welcome card.
            useMyLocation { render() }
        }
        card.btn("Enter it manually", Btn.GHOST) {
            askManualLocation { render() }
        }
        root.addFull(card, 18)
    }

    // ── hero: what's on now / what's next ───────────────────────────────────

    private fun currentPrayer(s: Store, t: DayTimes, now: Long): Prayer? =
        Prayer.entries.lastOrNull { now >= t.start(it) && now < Times.end(s, t, it) }

    /**
     * Returns the latest prayer whose window, from its start up to Times.end, contains now. If
     * windows overlap, the later prayer wins, and between windows the result is null.
     */
    private fun hero(root: LinearLayout, s: Store, t: DayTimes, now: Long, today: LocalDate) {
        val card = vbox(22).apply { background = gradient(Pal.DAWN, 24) }
        val faint = alpha(Color.WHITE, 0xB3)

        val p = currentPrayer(s, t, now)
        val status = p?.let { s.status(today, it) }
        // The current prayer stays open until it is marked prayed or late
        val open = p != null && (status == null || status == Status.WOKE || status == Status.SLEPT)

        // With no open current prayer, the card shows the next start instead. If no prayer starts
        // later today, it shows tomorrow's Fajr, and if tomorrow's times can't be computed,
        // today's Fajr time is used.
        if (!open || p == null) {
            val (name, at) = Prayer.entries.firstOrNull { t.start(it) > now }
                ?.let { it.label to t.start(it) }
                ?: ("Fajr" to (Times.forDay(s, today.plusDays(1))?.fajr ?: t.fajr))
            card.caption("Next prayer", 0, faint)
            val row = hbox().apply { gravity = Gravity.BOTTOM }
            row.addView(textView(name, 44f, Color.WHITE).apply { typeface = Fonts.light })
            row.addView(textView("  " + Fmt.time(this, at), 20f, faint)
                .apply { setPadding(0, 0, 0, dp(8)) })
            card.addFull(row, 2)
            card.label("in ${Fmt.mins(at - now)}", 15f, faint, top = 0)
        } else {
            val end = Times.end(s, t, p)
            card.caption("Now", 0, faint)
            card.label(p.label, 44f, Color.WHITE, top = 2).typeface = Fonts.light
            card.label("Ends at ${Fmt.time(this, end)}  ·  ${Fmt.mins(end - now)} left", 15f, faint, top = 0)
            // Fajr gets the multi-step wake flow from fajrActions instead of a single mark button.
            if (p == Prayer.FAJR) {
                fajrActions(card, s, today, now, strong = Color.WHITE, soft = faint)
            } else {
                card.btn("Mark ${p.label} prayed", Btn.PRIMARY, 18) {
                    mark(today, p)
                }
            }
        }

        // Upcoming Fajr alarms
        val plan = Planner.Ctx(s)
        // Each lookup returns the next planned alarm of that kind after now, or null, which stat
        // shows as "Off".
        val wake = Planner.next(plan, Kind.FAJR_WAKE, now)
        val crit = Planner.next(plan, Kind.FAJR_CRITICAL, now)
        val rechk = Planner.next(plan, Kind.FAJR_RECHECK, now)
        card.divider(20, alpha(Color.WHITE, 0x26))
        val stats = hbox().apply { gravity = Gravity.TOP }
        stats.addWeighted(stat("Wake alarm", wake?.at))
        stats.addWeighted(stat("Last call", crit?.at))
        card.addFull(stats, 14)
        // The recheck line is hidden while the open Fajr block is on screen, because fajrActions
        // already shows the check-in time there.
        if ((!open || p != Prayer.FAJR) && rechk != null) {
            card.label("Asking again at ${Fmt.time(this, rechk.at)}", 13f, Pal.ACCENT, top = 10)
        }
        // Warns when exact alarms aren't allowed.
        if (!Planner.canExact(this)) {
            card.label("Exact alarms are off, so alarms may be late.", 13f, Pal.BAD, top = 10)
        }

        root.addFull(card, 18)
    }

    private fun stat(name: String, at: Long?): LinearLayout {
        val col = vbox()
        col.caption(name, 0, alpha(Color.WHITE, 0x99))
        // A null time shows "Off" with an empty relative-day line below it.
        col.label(at?.let { Fmt.time(this, it) } ?: "Off", 20f, Color.WHITE, true, 2)
        col.label(at?.let { Fmt.relDay(it) } ?: "", 12f, alpha(Color.WHITE, 0x99), top = 0)
        return col
    }

    // ── the day ──────────────────────────────────────────────────────────────

    private fun todayCard(root: LinearLayout, s: Store, t: DayTimes, now: Long, today: LocalDate) {
        // Every prayer gets one row in Prayer.entries order, and the current prayer from
        // currentPrayer is highlighted.
        val card = root.card(10, padDp = 8)
        val p = currentPrayer(s, t, now)
        for (prayer in Prayer.entries) {
            prayerRow(card, s, t, prayer, now, today, isCurrent = prayer == p)
            if (prayer == Prayer.FAJR) {
                // An information-only sunrise row goes right after Fajr. Its 88dp first column
                // matches the time column of the prayer rows.
                val rise = hbox().apply { setPadding(dp(12), dp(6), dp(12), dp(6)) }
                rise.addView(
                    textView(Fmt.time(this, t.sunrise), 13f, Pal.FAINT),
                    LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                rise.addView(textView("Sunrise", 13f, Pal.FAINT))
                card.addFull(rise)
            }
        }
    }

    private fun prayerRow(
        card: LinearLayout, s: Store, t: DayTimes, p: Prayer,
        now: Long, today: LocalDate, isCurrent: Boolean
    ) {
        val status = s.status(today, p)
        val start = t.start(p)
        val end = Times.end(s, t, p)
        // Only Fajr can have a pending check-in, and checkInAt returns null when there is none.
        val hold = if (p == Prayer.FAJR) checkInAt(s, today, now) else null

        // The first match wins. A pending check-in outranks any stored status, and the time-based
        // texts apply only when nothing is recorded, so an unmarked prayer past its end shows
        // "Missed".
        val (time, color) = when {
            hold != null -> "Check-in alarm at ${Fmt.time(this, hold)}" to Pal.ACCENT
            status == Status.PRAYED -> "Prayed" to Pal.GOOD
            status == Status.LATE -> "Prayed late" to Pal.ACCENT
            status == Status.WOKE -> "You're up. Mark it after praying" to Pal.GOOD
            status == Status.SLEPT -> "Chose sleep" to Pal.BAD
            now < start -> "in ${Fmt.mins(start - now)}" to Pal.MUTED
            now < end -> "Now  ·  ${Fmt.mins(end - now)} left" to Pal.ACCENT
            else -> "Missed" to Pal.BAD
        }

        val row = hbox().apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // The highlight marks only the current prayer, and only while it has no recorded
            // status.
            if (isCurrent && status == null)
                background = rounded(alpha(Pal.ACCENT, 0x14), 14, alpha(Pal.ACCENT, 0x40))
        }

        row.addView(
            textView(Fmt.time(this, start), 15f, if (isCurrent) Pal.TEXT else Pal.MUTED, bold = true),
            LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val mid = vbox()
        mid.label(p.label, 17f, bold = true, top = 0)
        mid.label(time, 13f, color, top = 1)
        row.addWeighted(mid)

        // Resolved: nothing to do. Otherwise a single button, never two choices
        val resolved = status == Status.PRAYED || status == Status.LATE
        val action: Pair<String, () -> Unit>? = when {
            resolved -> null
            p == Prayer.FAJR && status == Status.WOKE -> "Prayed" to
                { mark(today, p) }
            hold != null -> {
                val confirm = Planner.confirmFrom(s, today)
                // Before the confirm time, or when Planner gives none, the row shows no button and
                // the check-in alarm must be answered.
                if (confirm != null && now >= confirm) "Confirm" to
                    { imUp(s, today) }   // same handler the check-in uses
                else null
            }
            p == Prayer.FAJR && now < t.sunrise -> "I'm up" to
                { imUp(s, today) }
            now >= start -> (if (now < end) "Prayed" else "Late") to
                { mark(today, p) }
            else -> null
        }

        if (resolved) {
            // Resolved prayers get a check mark in a tinted circle instead of a button.
            val tick = textView("✓", 16f, Pal.GOOD, bold = true).apply { gravity = Gravity.CENTER }
            tick.background = ovalBg(alpha(Pal.GOOD, 0x24))
            tick.layoutParams = LinearLayout.LayoutParams(dp(32), dp(32))
            row.addView(tick)
        } else if (action != null) {
            val verb = action.first
            row.addView(
                button(verb, if (isCurrent && verb == "Prayed") Btn.PRIMARY else Btn.SECONDARY, small = true) { action.second() }
            )
        }
        card.addFull(row, 2)
    }

    private fun ovalBg(
        color: Int
    ): GradientDrawable {
        // A filled oval with no stroke, used behind the check mark.
        val d = GradientDrawable()
        d.shape = GradientDrawable.OVAL
        d.setColor(color)
        return d
    }

    /** The pending check-in time for [day], while Fajr there is not done yet. */
    private fun checkInAt(s: Store, day: LocalDate, now: Long): Long? =
        s.recheckAt.takeIf { it > now && s.recheckDay == day.toEpochDay() && !Planner.fajrDone(s.status(day, Prayer.FAJR)) }

    /** Fajr's state and the one action that fits it for [day]. */
    private fun fajrActions(card: LinearLayout, s: Store, day: LocalDate, now: Long, strong: Int, soft: Int) {
        val status = s.status(day, Prayer.FAJR)
        val hold = checkInAt(s, day, now)
        when {
            status == Status.PRAYED || status == Status.LATE ->
                card.label("Fajr prayed ✓", 18f, Pal.GOOD, true, 18)
            status == Status.WOKE ->
                card.btn("Mark Fajr prayed", Btn.PRIMARY, 18) {
                    mark(day, Prayer.FAJR)
                }
            hold != null -> {
                card.label("Check-in alarm at ${Fmt.time(this, hold)}", 18f, strong, true, 18)
                // A tap can stand in for the check-in, but only from the confirm time on
                val confirm = Planner.confirmFrom(s, day)
                // With no confirm time from Planner, the user has to wait for the alarm.
                if (confirm != null && now >= confirm) {
                    card.label("Leaving before then? Confirm now and it won't ring.", 13f, soft, top = 2)
                    card.btn("Confirm I'm still up", Btn.PRIMARY, 14) {
                        imUp(s, day)
                    }
                } else if (confirm != null) {
                    card.label("Stay up. From ${Fmt.time(this, confirm)} you can confirm here instead of waiting.", 13f, soft, top = 2)
                } else {
                    card.label("Answer it when it rings.", 13f, soft, top = 2)
                }
            }
            else -> card.btn("I'm up", Btn.PRIMARY, 18) {
                imUp(s, day)
            }
        }
    }

    /**
     * Confirms being up: a ringing Fajr alarm is reopened, otherwise a wake code
     * is scanned if there are any, otherwise the awake check opens.
     */
    private fun imUp(s: Store, day: LocalDate) {
        val live = AlarmService.active
        val mode = AlarmService.activeMode()
        // A ringing alarm is reopened only in the Fajr modes WAKE, CRITICAL and RECHECK. Any other
        // ringing mode falls through to the scan or awake check.
        if (live != null && (mode == Mode.WAKE || mode == Mode.CRITICAL || mode == Mode.RECHECK)) {
            startActivity(
                Intent(this, AlarmActivity::class.java).putExtras(live)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // When wake codes are stored, the scanner opens in verify mode, and its RESULT_OK reaches
        // fajrUp for scanDay.
        if (s.codes.isNotEmpty()) {
            scanDay = day
            scan.launch(Intent(this, ScanActivity::class.java).putExtra("mode", "verify"))
        } else {
            // Opens the awake check directly for this day. No NEW_TASK flag is added, since the
            // activity is started from this one.
            startActivity(
                Intent(this, AlarmActivity::class.java)
                    .putExtra("mode", Mode.WAKE.name).putExtra("day", day.toEpochDay())
                    .putExtra("type_awake", true)
            )
        }
    }

    private fun mark(day: LocalDate, p: Prayer) {
        // The record goes through ActionReceiver, and the render afterwards updates the row and
        // the hero.
        ActionReceiver.markPrayed(this, day, p)
        render()
    }

    /** Records that the user is up for Fajr on [day] and stops any ringing Fajr alarm. */
    private fun fajrUp(day: LocalDate) {
        // The same ActionReceiver path as the notification actions, then a render so the Fajr
        // state updates.
        ActionReceiver.fajrUp(this, day)
        render()
    }

    // ── history ─────────────────────────────────────────────────────────────

    private fun historyCard(root: LinearLayout, s: Store, today: LocalDate, now: Long) {
        val card = root.card(10)
        // Fourteen days, oldest first: index 0 is 13 days ago and the last entry is today.
        val days = (13 downTo 0).map { today.minusDays(it.toLong()) }
        // Only today's times are computed, to tell whether today's unmarked prayer is still in
        // progress.
        val t = Times.forDay(s, today)

        Prayer.entries.forEachIndexed { i, p ->
            val row = hbox()
            row.addView(
                textView(p.label, 12f, Pal.MUTED, bold = true),
                LinearLayout.LayoutParams(dp(58), ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            for (d in days) {
                val box = FrameLayout(this)
                val dotView = when {
                    // Nothing to grade before tracking began
                    d.toEpochDay() < s.firstDay -> dot(Pal.SURFACE2, 8)
                    else -> {
                        val st = s.status(d, p)
                        when {
                            // Today's unmarked prayer that hasn't ended yet shows a hollow faint
                            // ring, since it can still be prayed.
                            st == null && d == today && t != null && now < Times.end(s, t, p) ->
                                dot(0, 12, Pal.FAINT)
                            // WOKE counts as green here, the same as PRAYED.
                            st == Status.PRAYED || st == Status.WOKE ->
                                dot(Pal.GOOD)
                            st == Status.LATE ->
                                dot(Pal.ACCENT)
                            st == Status.SLEPT ->
                                dot(Pal.BAD)
                            else -> dot(alpha(Pal.BAD, 0x99))
                        }
                    }
                }
                // The dot's own width is reused, so the 16dp-high box centers each dot at its
                // chosen size.
                val size = dotView.layoutParams.width
                box.addView(dotView, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
                // All 14 day boxes have equal weight and share the width after the 58dp label
                // column.
                row.addView(box, LinearLayout.LayoutParams(0, dp(16), 1f))
            }
            // The first row gets no top margin and each later row gets 8dp.
            card.addFull(row, if (i == 0) 0 else 8)
        }

        val axis = hbox()
        // An empty spacer as wide as the label column, so the date labels line up with the dot
        // columns.
        axis.addView(
            textView("", 11f),
            LinearLayout.LayoutParams(dp(58), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Labels the leftmost column with the oldest day, and the right end reads "today".
        val startDate = days.first().format(DateTimeFormatter.ofPattern("d MMM", Locale.US))
        axis.addWeighted(textView(startDate, 11f, Pal.FAINT))
        axis.addView(textView("today", 11f, Pal.FAINT))
        card.addFull(axis, 8)

        val legend = hbox()
        listOf("On time" to Pal.GOOD, "Late" to Pal.ACCENT, "Missed" to Pal.BAD).forEach { (name, c) ->
            legend.addView(dot(c, 8))
            legend.addView(textView(name, 12f, Pal.MUTED).apply { setPadding(dp(6), 0, dp(16), 0) })
        }
        card.addFull(legend, 14)

        // The count comes from Store.sleptThisMonth, and the sentence is added only when that
        // count is above zero, with "s" only when it is above one.
        val slept = s.sleptThisMonth(today)
        if (slept > 0) {
            card.label(
                "Chose sleep at the last call $slept time${if (slept > 1) "s" else ""} this month.",
                13f, Pal.BAD, top = 10
            )
        }
    }

    // ── tools ───────────────────────────────────────────────────────────────

    private fun toolsCard(root: LinearLayout, s: Store) {
        val card = root.card(10, padDp = 10)

        val codes = s.codes.size
        card.listRow(
            "Wake codes", "Scan one to stop the Fajr alarm",
            if (codes == 0) "None" else "$codes",
            if (codes == 0) Pal.ACCENT else Pal.MUTED
        ) { startActivity(Intent(this, CodesActivity::class.java)) }

        card.divider()
        val issues = SetupActivity.openIssues(this)
        card.listRow(
            "Setup check", "Make sure the alarm can ring on a locked phone",
            if (issues == 0) "All good" else "$issues left",
            if (issues == 0) Pal.GOOD else Pal.ACCENT
        ) { startActivity(Intent(this, SetupActivity::class.java)) }

        card.divider()
        card.listRow("Settings", "Prayer times, alarms, reminders, bedtime") {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        card.divider()
        val test = vbox().apply { setPadding(dp(4), dp(14), dp(4), dp(6)) }
        test.label("Test an alarm", 16f, bold = true, top = 0)
        test.label(
            "It rings 10 seconds after you tap. Lock the phone right away.",
            13f, Pal.MUTED, top = 2
        )
        val row = hbox()
        // Test buttons pass the Mode names WAKE and CRITICAL, or the literal "REMINDER", which
        // test also checks to pick its toast.
        row.addWeighted(button("Wake", Btn.SECONDARY, small = true) { test(Mode.WAKE.name) }, endDp = 8)
        row.addWeighted(button("Last call", Btn.SECONDARY, small = true) { test(Mode.CRITICAL.name) }, endDp = 8)
        row.addWeighted(button("Reminder", Btn.SECONDARY, small = true) { test("REMINDER") })
        test.addFull(row, 12)
        card.addFull(test)

        card.divider()
        val practice = vbox().apply { setPadding(dp(4), dp(14), dp(4), dp(6)) }
        practice.label("Practice a Fajr morning", 16f, bold = true, top = 0)
        practice.label(
            "The whole morning in 8 minutes, with the real alarms and screens: wake alarm, " +
                "\"I'm up\", check-in, last call. Nothing is saved to your history.",
            13f, Pal.MUTED, top = 2
        )
        practice.addFull(
            button(
                if (s.practiceStart > 0) "Restart practice" else "Start practice",
                Btn.SECONDARY, small = true
            ) { startPractice() },
            12
        )
        card.addFull(practice)
    }

    // ── practice ────────────────────────────────────────────────────────────

    private fun startPractice() {
        val s = Store(this)
        val now = System.currentTimeMillis()
        // No practice from half an hour before real Fajr until sunrise, unless Fajr is done
        val today = Times.forDay(s, LocalDate.now())
        // Practice is refused from 30 minutes before today's Fajr (30 * 60_000 = 1,800,000 ms)
        // until sunrise, unless Fajr is already done. If today's times are null, the check is
        // skipped.
        if (today != null && now >= today.fajr - 30 * 60_000 && now < today.sunrise &&
            !Planner.fajrDone(s.status(LocalDate.now(), Prayer.FAJR))
        ) {
            toast(this, "Real Fajr is on now. Practice after sunrise.")
            return
        }
        // The quiet stop skips its own render, so the screen is rendered only once, at the end.
        stopPractice(s, quiet = true)            // a second press starts fresh
        // Setting practiceStart before replan is what the replan picks up as the running practice.
        s.practiceStart = now
        Planner.replan(this)
        toast(this, "Practice started. Lock the phone: the wake alarm rings in 15 seconds.")
        render()
    }

    private fun stopPractice(s: Store, quiet: Boolean = false) {
        val day = Times.PRACTICE_DAY
        // Only tear down what practice created; an alarm for another day keeps ringing.
        AlarmService.active?.takeIf { it.getLongExtra("day", 0) == day.toEpochDay() }
            ?.let { AlarmService.stop(this) }
        // The check-in and awake-proof times are cleared only when they belong to the practice
        // day, so a real day's values stay.
        if (s.recheckDay == day.toEpochDay()) s.recheckAt = 0
        if (s.awakeProofDay == day.toEpochDay()) s.awakeProofAt = 0
        // Clearing the practice day's Fajr status means the next practice starts unmarked.
        s.setStatus(day, Prayer.FAJR, null)
        s.practiceStart = 0
        Notifs.cancel(this, Notifs.prayerId(Prayer.FAJR))
        // Replan runs after practiceStart is 0, so the practice alarms are no longer planned.
        Planner.replan(this)
        if (!quiet) render()
    }

    private fun practiceCard(root: LinearLayout, s: Store, now: Long) {
        val day = Times.PRACTICE_DAY
        // If the practice day's times can't be computed, no practice card is shown.
        val t = Times.forDay(s, day) ?: return
        val card = vbox(20).apply { background = gradient(Pal.NIGHT, 22) }
        val faint = alpha(Color.WHITE, 0xB3)

        card.caption("Practice morning", 0, Pal.ACCENT)

        // Past sunrise the practice morning is over
        val status = s.status(day, Prayer.FAJR)
        if (now >= t.sunrise) {
            card.label("Practice over", 24f, Color.WHITE, true, 4)
            // The when lists every Status value the code handles plus null, the case where
            // practice reached sunrise with Fajr still unanswered.
            val words = when (status) {
                Status.PRAYED, Status.LATE -> "You went all the way through. That's how a real morning works."
                Status.WOKE -> "You got up. On a real morning you'd tap Prayed after praying."
                Status.SLEPT -> "You chose sleep at the last call."
                null -> "Fajr \"ended\" without an answer. The alarms would have kept trying until sunrise."
            }
            card.label(words, 14f, faint, top = 4)
            card.btn("Close", Btn.SECONDARY, 14) { stopPractice(s) }
            root.addFull(card, 16)
            return
        }

        card.label(
            "Fajr ends at ${Fmt.time(this, t.sunrise)}  ·  ${Fmt.mins(t.sunrise - now)} left",
            16f, Color.WHITE, true, 4
        )
        // Shows the wake and last-call times that Planner computes for the practice day's times.
        val queued = listOf("Wake alarm" to Planner.wakeAt(s, t), "Last call" to Planner.criticalAt(s, t))
        card.label(queued.joinToString("   ·   ") { (n, at) -> "$n ${Fmt.time(this@MainActivity, at)}" }, 13f, faint, top = 2)
        // The marker only ever shows where there is still something to resolve
        val mark = when (status) {
            Status.WOKE -> "Marked: you're up"
            Status.SLEPT -> "Marked: chose sleep"
            else -> null
        }
        mark?.let { card.label(it, 13f, Pal.GOOD, top = 6) }

        // The same Fajr actions as the hero, on the practice day
        fajrActions(card, s, day, now, strong = Color.WHITE, soft = faint)
        card.btn("Stop practice", Btn.GHOST, 8) { stopPractice(s) }
        root.addFull(card, 16)
    }

    private fun test(mode: String) {
        val s = Store(this)
        // The test is stored as a mode, a time 10,000 ms from now and today's epoch day.
        // Planner.replan then schedules it from these fields.
        s.testMode = mode
        s.testAt = System.currentTimeMillis() + 10_000
        s.testDay = LocalDate.now().toEpochDay()
        Planner.replan(this)
        toast(
            this,
            if (mode == "REMINDER") "Lock your phone now. A test prayer reminder arrives in 10 seconds."
            else "Lock your phone now. The test alarm rings in 10 seconds."
        )
    }
}
