/*
 * Shows the wake codes saved in Store and lets the user add or remove them. Adding launches
 * ScanActivity in "register" mode, and the scanned value comes back through reg. askLabel then
 * rejects a value that is already saved, asks for a label and appends a WakeCode. render rebuilds
 * the whole page from Store after every change, so the list on screen always matches what is
 * stored.
 */
package dev.dalritec

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import androidx.activity.result.contract.ActivityResultContracts

class CodesActivity : BaseActivity() {

    /**
     * Only an OK result that carries a "value" string extra goes on to labelling, so a cancelled
     * or empty scan does nothing.
     */
    private val reg = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val value = r.data?.getStringExtra("value")
        if (r.resultCode == Activity.RESULT_OK && value != null) askLabel(value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    /**
     * Builds a fresh page from the current Store contents and swaps it in with setScreen; it is
     * called again after each add or remove instead of editing the existing views.
     */
    private fun render() {
        val s = Store(this)
        val root = page("Wake codes", "The easy way to stop the Fajr alarm: walk to one of these and scan it.")

        val tip = root.card(20, alpha(Pal.ACCENT, 20), stroke = alpha(Pal.ACCENT, 64))
        tip.label("What makes a good code", 15f, Pal.ACCENT, bold = true, top = 0)
        tip.label(
            "Any barcode or QR code that stays in one place outside your bedroom, on your way to wudu:\n" +
                "•  the label on your WiFi router\n" +
                "•  a sticker on the fridge or water dispenser\n" +
                "•  a book or bottle that never moves\n\n" +
                "Register two, in case one goes missing.",
            14f, Pal.TEXT, top = 6
        )

        root.caption("Your codes")
        val list = root.card(topDp = 8)
        if (s.codes.isEmpty()) list.label("No codes yet.", 15f, Pal.MUTED, top = 0).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(18), 0, dp(18))
        }

        // Each row after the first gets a divider above it, so no divider appears above the first
        // row or below the last.
        s.codes.forEachIndexed { index, c ->
            if (index > 0) list.divider()
            list.addFull(hbox().apply {
                setPadding(dp(10), dp(12), dp(6), dp(12))
                addView(dot(Pal.GOOD, 10))
                addWeighted(vbox().apply {
                    setPadding(dp(12), 0, dp(8), 0)
                    label(c.label, 16f, bold = true, top = 0)
                    // Shows only the last eight characters of the stored value, after an ellipsis.
                    label("…${c.value.takeLast(8)}", 12f, Pal.MUTED, top = 2)
                })
                addView(button("Remove", Btn.DANGER, true) {
                    // After confirmation, every entry equal to c is filtered out of the stored
                    // list and the page is rebuilt.
                    AlertDialog.Builder(this@CodesActivity)
                        .setMessage("Remove \"${c.label}\"?")
                        .setPositiveButton("Remove") { _, _ -> s.codes = s.codes.filter { it != c }; render() }
                        .setNegativeButton("Cancel", null).show()
                })
            })
        }

        // The button label depends on whether any codes exist yet.
        root.btn(if (s.codes.isEmpty()) "Add your first code" else "Add another code", Btn.PRIMARY, 20) {
            reg.launch(Intent(this, ScanActivity::class.java).putExtra("mode", "register"))
        }

        setScreen(root)
    }

    private fun askLabel(value: String) {
        val s = Store(this)
        // Duplicates are detected by value alone, so the same code cannot be saved twice under
        // different labels.
        if (s.codes.any { it.value == value }) {
            toast(this, "That code is already registered."); return
        }
        // A blank or all-space label falls back to "Code N", where N is the current count plus
        // one; with two codes saved it becomes "Code 3".
        val inp = input("e.g. Router in the hallway")
        AlertDialog.Builder(this)
            .setTitle("Where is this code?")
            .setView(vbox(20).also { it.addFull(inp) })
            .setPositiveButton("Save") { _, _ ->
                val label = inp.text.toString().trim().ifEmpty { "Code ${s.codes.size + 1}" }
                s.codes = s.codes + WakeCode(label, value)
                toast(this, "Saved. Test it with \"I'm up\" on the home screen.")
                render()
            }
            .setNegativeButton("Cancel", null).show()
    }
}
