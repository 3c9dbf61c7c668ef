/*
 * Builds a settings screen in code, filling spinners, number fields and switches from a Store and
 * writing them back only when Save is pressed. The location buttons are the exception: their
 * callbacks refresh the location label right away, without waiting for Save. On Save each field is
 * parsed and clamped, Planner.replan runs, and today's times are checked with Planner.softEnabled
 * so the user can be warned that only the last call will ring. The activity then finishes.
 */
package dev.dalritec

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate
import java.util.Locale

class SettingsActivity : BaseActivity() {
    /**
     * Kept as a field so the location button callbacks can rewrite the label after onCreate has
     * returned; it is assigned before either button exists.
     */
    private lateinit var locText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val store = Store(ctx)
        val root = page("Settings")

        root.caption("Location")
        val locCard = root.card()
        locText = locCard.label(locLabel(store), 16f, bold = true, top = 0)
        locCard.label("Prayer times are calculated on the phone from this.", 13f, Pal.MUTED, top = 2)
        val locRow = hbox()
        locRow.addWeighted(button("Use my location", Btn.SECONDARY, true) {
            // Reads the location through a new Store(ctx) once the callback runs, not through the
            // store captured when the screen was built.
            useMyLocation { locText.text = locLabel(Store(ctx)) }
        }, endDp = 8)
        locRow.addWeighted(button("Enter manually", Btn.SECONDARY, true) {
            askManualLocation { locText.text = locLabel(Store(ctx)) }
        })
        locCard.addFull(locRow, 14)

        root.caption("Prayer times")
        val timesCard = root.card()
        timesCard.label("Use what your local mosque uses. Compare with its timetable.", 13f, Pal.MUTED, top = 0)
        // The spinner shows the map's values in iteration order, and Save maps the selected
        // position back to a key, so the order of Times.methods and Times.madhabs must match
        // between building and saving.
        val methodSpin = spinner(timesCard, "Calculation method", Times.methods, store.method)
        val madhabSpin = spinner(timesCard, "Asr time", Times.madhabs, store.madhab)

        root.caption("Fajr alarms")
        val fajrCard = root.card()
        val wakeInput = num(fajrCard, "Wake alarm", "minutes after Fajr begins", store.wakeOffsetMin, first = true)
        val criticalInput = num(fajrCard, "Last call", "minutes before sunrise", store.criticalBeforeMin)
        val recheckSwitch = switch(fajrCard, "Ask once more after I choose sleep", store.recheckEnabled)
        val recheckDelayInput = num(fajrCard, "Ask again after", "minutes", store.recheckDelayMin)

        root.caption("Other prayers")
        val otherPrayersCard = root.card()
        otherPrayersCard.label("No sound, so they're office-safe. A short buzz when the time starts. At the final warning the phone keeps vibrating until you tap Prayed; Later quiets it for a few minutes, then it comes back.", 13f, Pal.MUTED, top = 0)
        val nagInput = num(otherPrayersCard, "Later quiets it for", "minutes (also for the Isha bedtime alarm)", store.nagEveryMin)
        val dhuhrSwitch = switch(otherPrayersCard, "Dhuhr", store.dhuhrOn)
        val dhuhrFinalInput = num(otherPrayersCard, "Final warning", "min before Asr", store.dhuhrFinalMin)
        val asrSwitch = switch(otherPrayersCard, "Asr", store.asrOn)
        val asrFinalInput = num(otherPrayersCard, "Final warning", "min before Maghrib", store.asrFinalMin)
        val maghribSwitch = switch(otherPrayersCard, "Maghrib", store.maghribOn)
        val maghribFinalInput = num(otherPrayersCard, "Final warning", "min before Isha", store.maghribFinalMin)
        val ishaSwitch = switch(otherPrayersCard, "Isha", store.ishaOn)

        root.caption("Bedtime")
        val bedCard = root.card()
        bedCard.label("If Isha isn't marked prayed by bedtime, the phone rings, and keeps coming back until you mark it (never past Fajr). Otherwise you get a quiet 'time to sleep' note.", 13f, Pal.MUTED, top = 0)
        val bedtimeSwitch = switch(bedCard, "Bedtime check", store.bedtimeOn)
        val sleepInput = num(bedCard, "Sleep", "hours before your first Fajr alarm", store.sleepHours, decimal = true)

        // Nothing is stored until this runs. Each number falls back to its stored value when the
        // text doesn't parse, then is clamped; for example, 200 typed as the wake offset is saved
        // as 120, and a blank field keeps the old value.
        root.btn("Save", Btn.PRIMARY, 28) {
            store.method = Times.methods.keys.elementAt(methodSpin.selectedItemPosition)
            store.madhab = Times.madhabs.keys.elementAt(madhabSpin.selectedItemPosition)
            store.wakeOffsetMin = int(wakeInput, store.wakeOffsetMin, 0..120)
            store.criticalBeforeMin = int(criticalInput, store.criticalBeforeMin, 5..90)
            store.recheckEnabled = recheckSwitch.isChecked
            store.recheckDelayMin = int(recheckDelayInput, store.recheckDelayMin, 2..30)
            store.dhuhrOn = dhuhrSwitch.isChecked
            store.dhuhrFinalMin = int(dhuhrFinalInput, store.dhuhrFinalMin, 0..120)
            store.asrOn = asrSwitch.isChecked
            store.asrFinalMin = int(asrFinalInput, store.asrFinalMin, 0..120)
            store.maghribOn = maghribSwitch.isChecked
            store.maghribFinalMin = int(maghribFinalInput, store.maghribFinalMin, 0..60)
            store.ishaOn = ishaSwitch.isChecked
            store.nagEveryMin = int(nagInput, store.nagEveryMin, 3..60)
            store.bedtimeOn = bedtimeSwitch.isChecked
            // Parsed as a float so half hours work: "7.5" is kept, "12" becomes 10, and an empty
            // field keeps the previous hours.
            store.sleepHours = (sleepInput.text.toString().toFloatOrNull() ?: store.sleepHours).coerceIn(3f, 10f)
            // Runs after every store write above, so the new plan uses the new settings.
            Planner.replan(ctx)
            val times = Times.forDay(store, LocalDate.now())
            // When Times.forDay returns null, the warning check is skipped and only "Saved" is
            // shown.
            if (times != null && !Planner.softEnabled(store, times))
                toast(ctx, "Note: the wake alarm would ring after the last call, so only the last call will ring.")
            toast(ctx, "Saved")
            finish()
        }

        setScreen(root)
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the phone's language; a latitude of
     * 21.42251 shows as "21.4225".
     */
    private fun locLabel(s: Store): String =
        if (s.hasLocation) "%.4f, %.4f".format(Locale.US, s.lat, s.lng) else "Not set"

    private fun spinner(parent: LinearLayout, title: String, options: Map<String, String>, current: String): Spinner {
        parent.label(title, 14f, Pal.MUTED, true, 16)
        val spin = Spinner(this)
        spin.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options.values.toList())
        // indexOf gives -1 when the stored key isn't among the options, so the first option is
        // selected instead.
        spin.setSelection(options.keys.indexOf(current).coerceAtLeast(0))
        spin.background = rounded(Pal.SURFACE2, 12, Pal.BORDER)
        spin.setPopupBackgroundDrawable(rounded(Pal.SURFACE2, 12, Pal.BORDER))
        spin.setPadding(dp(6), dp(4), dp(6), dp(4))
        parent.addFull(spin, 6)
        return spin
    }

    /**
     * Lays out a title and hint on the left, weighted to fill the row, with a fixed 84dp input on
     * the right, and returns the field so Save can read it.
     */
    private fun num(parent: LinearLayout, title: String, hint: String, value: Number, decimal: Boolean = false, first: Boolean = false): EditText {
        val row = hbox()
        val labels = vbox()
        labels.label(title, 15f, bold = true, top = 0)
        labels.label(hint, 12f, Pal.MUTED, top = 0)
        row.addWeighted(labels, endDp = 12)
        val field = input().apply {
            // Without the decimal flag the keyboard offers digits only; with it, a decimal point
            // is allowed as well.
            inputType = (if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0) or InputType.TYPE_CLASS_NUMBER
            // Whole floats are shown without ".0": 8.0f appears as "8" and 7.5f as "7.5". Int
            // values go straight through toString.
            setText(if (value is Float && value % 1f == 0f) value.toInt().toString() else value.toString())
            gravity = Gravity.CENTER
            setSelectAllOnFocus(true)
        }
        row.addView(field, LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.WRAP_CONTENT))
        // The first row in a card gets no top margin; each later row is set 16dp below the one
        // before it.
        parent.addFull(row, if (first) 0 else 16)
        return field
    }

    /**
     * Builds a tinted switch row, adds it to the card and returns it so Save can read isChecked.
     */
    private fun switch(parent: LinearLayout, title: String, checked: Boolean): Switch {
        val ctx = this
        val row = Switch(ctx).apply {
            text = title
            isChecked = checked
            setTextColor(Pal.TEXT)
            typeface = Fonts.medium
            textSize = 15f
            // A ColorStateList uses the first state set that matches, so the checked entry must
            // come before the empty set, which matches every state.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Pal.ACCENT, Pal.MUTED))
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(alpha(Pal.ACCENT, 102), Pal.BORDER))
            minHeight = dp(44)
        }
        parent.addFull(row, 14)
        return row
    }

    // Parses the field, falling back to the given default, then clamps to the range.
    private fun int(input: EditText, default: Int, range: IntRange): Int =
        (input.text.toString().toIntOrNull() ?: default).coerceIn(range)
}
