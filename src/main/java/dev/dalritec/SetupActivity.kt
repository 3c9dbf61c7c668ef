/*
 * Shows a checklist of setup steps with a progress card and runs the step that fixes each one. The
 * companion's checks builds the list each time it is called: OS permission and power states are
 * queried live, and the other steps read Store values or flags the user sets. render turns that
 * list into cards. A "Fix" tap goes through act, which either requests a permission or starts a
 * settings screen through open. Confirm and Undo buttons write a Store flag and then redraw, and
 * onResume and both permission callbacks also redraw, so the screen always shows the current
 * state.
 */
package dev.dalritec

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate

/**
 * Setup health-check. OS permissions (notifications, exact alarms, full-screen,
 * battery, camera) are read live; steps the app can't detect are confirmed by
 * the user. Tapping "Fix" opens the matching settings screen, falling back to
 * the app info screen when that one can't be opened.
 */
class SetupActivity : BaseActivity() {

    /**
     * Launchers have to be registered as property initializers, before the activity starts. Each
     * callback redraws the screen so the item moves between sections as soon as the user answers
     * the permission prompt.
     */
    private val notifPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            answered(it, Manifest.permission.POST_NOTIFICATIONS)
        }
    private val camPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { answered(it, Manifest.permission.CAMERA) }

    /** Whether the OS offered a reason for the permission just before the last request. */
    private var rationaleBefore = false

    /**
     * A refusal with no reason offered before or after the request means the OS showed no prompt,
     * as it does once a permission is denied for good, so the app's settings open instead.
     */
    private fun answered(granted: Boolean, perm: String) {
        if (!granted && !rationaleBefore && !shouldShowRequestPermissionRationale(perm))
            open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        render()
    }

    /**
     * Redrawing on every resume picks up changes the user made in the settings screens that act
     * opened, because checks queries the OS again on each call.
     */
    override fun onResume() {
        super.onResume(); render()
    }

    /** One checklist item. */
    data class Check(
        val key: String,
        val title: String,
        val why: String,
        val ok: Boolean,
        val confirmable: Boolean = false,   // user can mark it done (not auto-detectable)
    )

    /**
     * Rebuilds the whole page from a fresh checks list rather than updating views in place, so
     * every redraw reflects the current permissions and Store flags.
     */
    private fun render() {
        val ctx = this
        val s = Store(ctx)
        val checks = checks(ctx)
        val done = checks.count { it.ok }

        val col = page(
            "Setup check",
            "Each step helps the alarm ring on time on a locked, sleeping phone."
        )

        // Progress card
        val card = col.card(20)
        /**
         * The percentage uses integer division, so 7 of 9 done gives 700 / 9 = 77. checks always
         * adds several items, so checks.size is never zero.
         */
        card.addFull(ctx.hbox().apply {
            addWeighted(
                ctx.textView(
                    if (done == checks.size) "All set" else "$done of ${checks.size} done",
                    16f, bold = true
                )
            )
            addView(
                ctx.textView(
                    "${done * 100 / checks.size}%", 14f,
                    if (done == checks.size) Pal.GOOD else Pal.ACCENT, bold = true
                )
            )
        })
        /**
         * Both children of the progress bar are zero width and split the row by weight. With 3 of
         * 8 done, the coloured part takes 3/8 of the width and the empty spacer takes 5/8.
         */
        card.addFull(ctx.hbox().apply {
            background = ctx.rounded(Pal.SURFACE2, 4)
            addView(
                View(ctx).apply {
                    background = ctx.rounded(
                        if (done == checks.size) Pal.GOOD else Pal.ACCENT, 4
                    )
                },
                LinearLayout.LayoutParams(0, ctx.dp(8), done.toFloat())
            )
            addView(
                View(ctx),
                LinearLayout.LayoutParams(0, ctx.dp(8), (checks.size - done).toFloat())
            )
        }, 12)

        /**
         * partition keeps the original order inside each group, so both sections list steps in the
         * order that checks added them.
         */
        val (todo, ready) = checks.partition { !it.ok }
        if (todo.any()) col.caption("To do")
        for (c in todo) item(col, s, c)
        if (ready.any()) col.caption("Done")
        for (c in ready) item(col, s, c)

        setScreen(col)
    }

    /**
     * Draws one card for a step: a status dot and text row, then either action buttons when the
     * step is not done or an Undo button when a confirmable step is done.
     */
    private fun item(col: LinearLayout, s: Store, c: Check) {
        val card = col.card()
        val ctx = this
        val row = ctx.hbox().apply {
            gravity = Gravity.TOP
            // check / alert dot
            addView(
                ctx.textView(if (c.ok) "✓" else "!", 14f, if (c.ok) Pal.GOOD else Pal.ACCENT, bold = true).apply {
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(alpha(if (c.ok) Pal.GOOD else Pal.ACCENT, 38))
                    }
                }, LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26))
                    .apply { marginEnd = ctx.dp(12) }
            )
            addWeighted(ctx.vbox().apply {
                label(c.title, 16f, if (c.ok) Pal.MUTED else Pal.TEXT, bold = true, top = 0)
                if (!c.ok) label(c.why, 13f, Pal.MUTED, top = 4)
            })
        }
        card.addFull(row)

        // These can't be opened directly, so they only get the confirm button.
        val confirmOnly = c.key in setOf("xm_recents", "tested")
        if (!c.ok) {
            card.addFull(ctx.hbox().apply {
                // indent under the dot
                setPadding(ctx.dp(38), 0, 0, 0)
                // Fix passes only the key, and act decides what that key opens or requests.
                if (!confirmOnly) addWeighted(ctx.button("Fix", Btn.PRIMARY, small = true) { act(c.key) }, endDp = 8)
                if (c.confirmable) {
                    addWeighted(
                        ctx.button("I've done it", Btn.SECONDARY, small = true) {
                            // The flag is saved under the step's own key, which is the same key
                            // checks reads back with s.flag, so after the redraw the item counts
                            // as done.
                            s.setFlag(c.key, true); render()
                        }
                    )
                }
            }, 12)
        } else if (c.confirmable) {
            // Undo is added to the title row rather than a separate button row. Clearing the flag
            // moves the item back under "To do".
            row.addView(ctx.button("Undo", Btn.GHOST, small = true) {
                s.setFlag(c.key, false); render()
            })
        }
    }

    /**
     * Maps a step key to its action. A key with no branch, or a branch whose version test fails,
     * does nothing.
     */
    private fun act(key: String) {
        // A "package:" URI points the per-app settings screens at this app.
        val uri = Uri.parse("package:$packageName")
        // For notifications on API 33 and above, the runtime prompt is tried first while the
        // permission is not granted. Otherwise the app's notification settings open, where the
        // user can still turn notifications on after a denial.
        when (key) {
            "notif" -> if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The result comes back through the notifPerm callback, which redraws the screen.
                rationaleBefore = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else open(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )

            "exact" -> if (Build.VERSION.SDK_INT >= 31)
                open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri))

            "fullscreen" -> if (Build.VERSION.SDK_INT >= 34)
                open(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri))

            "battery" -> open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri))
            "location" -> useMyLocation { render() }
            "camera" -> {
                rationaleBefore = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                camPerm.launch(Manifest.permission.CAMERA)
            }
            "codes" -> startActivity(Intent(this, CodesActivity::class.java))
            "method" -> startActivity(Intent(this, SettingsActivity::class.java))

            // Xiaomi: deep into HyperOS/MIUI settings, with friendly fallbacks.
            "xm_autostart" -> open(Intent().setComponent(ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity")))
            "xm_perms" -> open(Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                )
                .putExtra("extra_pkgname", packageName))
            "xm_notif" -> open(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            "xm_battery" -> open(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            )
        }
    }

    /**
     * Starts the given screen and, if startActivity throws, shows a toast and falls back to the
     * app info screen. A failure of that fallback is swallowed by runCatching, so a Fix tap never
     * crashes the activity.
     */
    private fun open(i: Intent) {
        try {
            startActivity(i)
        } catch (e: Exception) {
            toast(this, "Couldn't open that screen directly. Opening app info instead.")
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                )
            }
        }
    }

    companion object {
        /**
         * Lowercases Build.MANUFACTURER and checks it against the three brand names in the set.
         * When true, checks appends the manufacturer-specific steps.
         */
        val isXiaomi: Boolean
            get() = Build.MANUFACTURER.lowercase() in setOf("xiaomi", "redmi", "poco")

        /**
         * The setup checklist. The OS flags (notifications, exact alarms,
         * full-screen, battery, camera) are read live; the remaining items
         * come from the store.
         */
        fun checks(ctx: Context): List<Check> {
            // Steps are appended in display order, and the number of steps depends on the API
            // level and on isXiaomi.
            val s = Store(ctx)
            val list = mutableListOf<Check>()

            // Reports whether notifications are enabled for the whole app, not for any single
            // channel.
            list += Check(
                "notif", "Notifications allowed",
                "Alarms and reminders appear as notifications.",
                NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            )
            list += Check(
                "exact", "Exact alarms allowed",
                "Alarms ring on the minute, even in deep sleep.",
                Planner.canExact(ctx)
            )
            // The full-screen intent permission can only be queried on API 34 and above, so on
            // older releases this step is left out entirely and does not count toward the total.
            if (Build.VERSION.SDK_INT >= 34) list += Check(
                "fullscreen", "Full-screen alarms allowed",
                "Lets the alarm take over the lock screen.",
                ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
            )
            // Returns true only when the user has exempted this package from battery optimisation.
            list += Check(
                "battery", "Battery optimisation off",
                "Stops Android from delaying or killing the alarm.",
                ctx.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(ctx.packageName)
            )
            list += Check(
                "location", "Location set", "Prayer times are calculated from it.",
                s.hasLocation
            )
            list += Check(
                "camera", "Camera allowed", "Needed to scan your wake codes.",
                ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            )
            list += Check(
                "codes", "Wake code registered",
                "Walking to it and scanning it is the easy way to stop the Fajr alarm. Two is safer.",
                s.codes.isNotEmpty()
            )
            // Times.forDay can return null, and then todayLine is empty and the "why" text shows
            // only the advice sentence.
            val today = Times.forDay(s, LocalDate.now())
            // The trailing newline puts today's times on their own line above the advice in the
            // item's "why" text.
            val todayLine = today?.let {
                "Today: Fajr ${Fmt.time(ctx, it.fajr)} · Sunrise ${Fmt.time(ctx, it.sunrise)} · " +
                        "Dhuhr ${Fmt.time(ctx, it.dhuhr)} · Asr ${Fmt.time(ctx, it.asr)} · " +
                        "Maghrib ${Fmt.time(ctx, it.maghrib)} · Isha ${Fmt.time(ctx, it.isha)}.\n"
            } ?: ""
            // The app cannot detect whether these times match, so the step is done only when the
            // user confirms it, which sets the "method" flag.
            list += Check(
                "method", "Prayer times match your mosque",
                todayLine + "If they're off, change the method or Asr setting in Settings.",
                s.flag("method"), confirmable = true
            )
            // None of these steps can be read from the OS, so each one uses a Store flag under its
            // own key, set through the confirm button.
            if (isXiaomi) {
                list += Check(
                    "xm_autostart", "Xiaomi: Autostart on",
                    "Without it, HyperOS/MIUI can block alarms after a restart or when the app is closed.",
                    s.flag("xm_autostart"), confirmable = true
                )
                list += Check(
                    "xm_perms", "Xiaomi: lock screen and pop-up permissions",
                    "Under 'Other permissions', allow 'Show on Lock screen' and 'Display pop-up windows while running in the background'.",
                    s.flag("xm_perms"), confirmable = true
                )
                list += Check(
                    "xm_notif", "Xiaomi: floating and lock-screen notifications on",
                    "Notifications → Salah Guard: turn on 'Floating notifications' and 'Lock screen notifications' for every category, or prayer reminders only land silently in the shade.",
                    s.flag("xm_notif"), confirmable = true
                )
                list += Check(
                    "xm_battery", "Xiaomi: Battery saver set to No restrictions",
                    "App info → Battery saver → No restrictions.",
                    s.flag("xm_battery"), confirmable = true
                )
                list += Check(
                    "xm_recents", "Xiaomi: app locked in Recents",
                    "Open Recents, long-press Salah Guard and tap the lock icon, so 'clear all' can't kill it.",
                    s.flag("xm_recents"), confirmable = true
                )
            }
            // Added after all other steps, so it is always the last item in its section.
            list += Check(
                "tested", "Test alarm worked",
                "From the home screen run 'Test: critical alarm', lock the phone, and check it rings and opens over the lock screen.",
                s.flag("tested"), confirmable = true
            )
            // Both render and openIssues call this method, so the badge count and the screen stay
            // in agreement.
            return list
        }

        /** How many checklist items aren't green yet. */
        fun openIssues(ctx: Context): Int = checks(ctx).count { !it.ok }
    }
}
