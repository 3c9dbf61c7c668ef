/*
 * Persists settings, pending prompt times, per-day prayer statuses, monthly counters and one-shot
 * flags in a single private SharedPreferences file. Most properties delegate to the typed
 * factories at the bottom. Those factories read preferences on every access and write through the
 * core-ktx edit helper, so nothing is cached and every Store instance sees the same values.
 * Structured values are packed into strings: coordinates as decimal text, codes as a JSON array,
 * and log entries as a status name plus a timestamp.
 */
package dev.dalritec

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.time.LocalDate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject

class Store(ctx: Context) {
    /**
     * The file is opened through the application context, so the store never calls through the
     * caller's own context.
     */
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("salah_guard", Context.MODE_PRIVATE)

    // ---- preferences ----
    var method by strPref("method", "MUSLIM_WORLD_LEAGUE")
    var madhab by strPref("madhab", "SHAFI")
    var wakeOffsetMin by intPref("wake_offset", 10)
    var criticalBeforeMin by intPref("critical_before", 30)
    var recheckEnabled by boolPref("recheck_on", true)
    var recheckDelayMin by intPref("recheck_delay", 5)
    var dhuhrOn by boolPref("dhuhr_on", true)
    var asrOn by boolPref("asr_on", true)
    var maghribOn by boolPref("maghrib_on", true)
    var ishaOn by boolPref("isha_on", true)
    var dhuhrFinalMin by intPref("dhuhr_final", 30)
    var asrFinalMin by intPref("asr_final", 40)
    var maghribFinalMin by intPref("maghrib_final", 20)
    var nagEveryMin by intPref("nag_every", 10)
    var bedtimeOn by boolPref("bedtime_on", true)
    /**
     * Stored as a float, so fractional values such as 7.5 hours survive.
     */
    var sleepHours by floatPref("sleep_hours", 7f)

    // stored as strings; NaN when unset or unparsable
    var lat: Double
        get() = prefs.getString("lat", null)?.toDoubleOrNull() ?: Double.NaN
        set(v) { prefs.edit { putString("lat", v.toString()) } }
    /**
     * Saving through toString keeps full double precision, which putFloat would lose.
     */
    var lng: Double
        get() = prefs.getString("lng", null)?.toDoubleOrNull() ?: Double.NaN
        set(v) { prefs.edit { putString("lng", v.toString()) } }
    /**
     * False if either coordinate is missing, so a half-saved location counts as no location.
     */
    val hasLocation get() = !lat.isNaN() && !lng.isNaN()

    // ---- pending prompts ----
    var recheckAt by longPref("recheck_at", 0L)
    /**
     * Each At value is paired with a Day value, and both default to 0.
     */
    var recheckDay by longPref("recheck_day", 0L)
    var snoozeAt by longPref("snooze_at", 0L)
    var snoozeDay by longPref("snooze_day", 0L)
    var awakeProofAt by longPref("awake_proof_at", 0L)
    var awakeProofDay by longPref("awake_proof_day", 0L)
    var nagAt by longPref("nag_at", 0L)
    var nagDay by longPref("nag_day", 0L)
    var nagPrayer by strPref("nag_prayer", "")
    var testAt by longPref("test_at", 0L)
    var testDay by longPref("test_day", 0L)
    var testMode by strPref("test_mode", "WAKE")
    var practiceStart by longPref("practice_start", 0L)

    // -1 until set
    var firstDay by longPref("first_day", -1L)

    var askedNotif by boolPref("asked_notif", false)

    // wake codes stored as a JSON array of {"label", "value"} objects
    var codes: List<WakeCode>
        get() {
            // A missing entry parses from the default "[]", and malformed JSON falls back to an
            // empty array, so this getter yields an empty list instead of throwing.
            val arr = try { JSONArray(prefs.getString("codes", "[]")) } catch (_: Throwable) { JSONArray() }
            return (0 until arr.length()).map {
                val o: JSONObject = arr.getJSONObject(it)
                // optString returns an empty string for an absent key, so a partial object still
                // produces a WakeCode.
                WakeCode(o.optString("label"), o.optString("value"))
            }
        }
        set(v) {
            val arr = JSONArray()
            v.forEach { arr.put(JSONObject().put("label", it.label).put("value", it.value)) }
            // The whole array is rewritten, so assigning a list replaces every stored code.
            prefs.edit { putString("codes", arr.toString()) }
        }

    // ---- prayer log ----
    private fun key(day: LocalDate, prayer: Prayer) = "log_${day}_${prayer.name}"
    /**
     * Entries look like "<status name>|<epoch millis>", and only the name part is used. A name
     * that no longer matches a Status constant reads as null.
     */
    fun status(day: LocalDate, prayer: Prayer): Status? =
        prefs.getString(key(day, prayer), null)?.substringBefore('|')
            ?.let { runCatching { Status.valueOf(it) }.getOrNull() }
    fun setStatus(day: LocalDate, prayer: Prayer, st: Status?) {
        prefs.edit {
            // Passing null deletes the entry, so status then returns null, as it does for a day
            // never logged.
            if (st == null) remove(key(day, prayer))
            else putString(key(day, prayer), "${st.name}|${System.currentTimeMillis()}")
        }
    }

    /**
     * Keys are per calendar month, so a new month starts from 0. For example, a stored 2 becomes
     * 3, and 3 is returned.
     */
    fun incSlept(day: LocalDate): Int {
        val k = "slept_${day.year}_${day.monthValue}"
        val n = prefs.getInt(k, 0) + 1
        prefs.edit { putInt(k, n) }
        return n
    }
    /**
     * Gives 0 for a month with no recorded entries.
     */
    fun sleptThisMonth(day: LocalDate): Int =
        prefs.getInt("slept_${day.year}_${day.monthValue}", 0)

    // ---- one-shot flags ----
    fun flag(k: String) = prefs.getBoolean("flag_$k", false)
    /**
     * The "flag_" prefix keeps flag names from colliding with other keys. Calling with one
     * argument sets the flag to true.
     */
    fun setFlag(k: String, v: Boolean = true) { prefs.edit { putBoolean("flag_$k", v) } }

    // ---- delegates ----
    private fun longPref(key: String, def: Long) = object : ReadWriteProperty<Any?, Long> {
        // Each factory returns a fresh delegate bound to one key, and every get or set goes to
        // preferences directly.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getLong(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) { prefs.edit { putLong(key, value) } }
    }
    private fun intPref(key: String, def: Int) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getInt(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) { prefs.edit { putInt(key, value) } }
    }
    private fun boolPref(key: String, def: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) { prefs.edit { putBoolean(key, value) } }
    }
    private fun floatPref(key: String, def: Float) = object : ReadWriteProperty<Any?, Float> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getFloat(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) { prefs.edit { putFloat(key, value) } }
    }
    private fun strPref(key: String, def: String) = object : ReadWriteProperty<Any?, String> {
        // The elvis fallback returns the default in the remaining case where getString yields
        // null.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, def) ?: def
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) { prefs.edit { putString(key, value) } }
    }
}
