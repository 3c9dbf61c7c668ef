package dev.dalritec

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.text.InputType
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Locale

/**
 * Shared machinery for screens that let the user set their location — finding
 * it automatically (without Google Play Services) or entering it by hand.
 */
open class BaseActivity : ComponentActivity() {

    /**
     * Held here because the permission result arrives later through locPerm, which has no other
     * way to reach the caller's callback.
     */
    private var locDone: (() -> Unit)? = null

    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val locPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) fetchLocation()
            else {
                toast(this, "Location permission denied. Enter your location manually.")
                askManualLocation(locDone)
            }
        }

    /** Ask for location permission, read a fix, and fall back to manual entry. */
    fun useMyLocation(done: () -> Unit) {
        // Stored before any request so both the granted and denied paths can finish with it.
        locDone = done
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) fetchLocation()
        else locPerm.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Read a location from the OS using only the phone's own location
     * providers. Starts from the newest last-known fix; on Android 11+ it then
     * asks the network or GPS provider for a fresh fix.
     */
    private fun fetchLocation() {
        val lm = getSystemService(LocationManager::class.java)
        // Newest fix across all providers wins; a provider that throws is skipped instead of
        // aborting the lookup.
        val last = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }

        // A null location means no fix at all, so the user is sent to manual entry.
        val saved: (Location?) -> Unit = { loc ->
            if (loc == null) {
                toast(this, "Couldn't get your location. Turn on location, or enter it manually.")
                askManualLocation(locDone)
            } else {
                val s = Store(this)
                s.lat = loc.latitude; s.lng = loc.longitude
                // Coordinates are stored before replanning so the new plan uses them.
                Planner.replan(this)
                toast(this, "Location saved")
                locDone?.invoke()
            }
        }

        // getCurrentLocation needs API 30; older releases rely on the last-known fix only.
        if (Build.VERSION.SDK_INT >= 30) {
            val provider = when {
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                // Before Android 12 the GPS provider refuses a caller that holds only coarse permission.
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && (Build.VERSION.SDK_INT >= 31 ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) -> LocationManager.GPS_PROVIDER
                else -> null
            }
            if (provider == null) saved(last)
            else {
                toast(this, "Finding your location…")
                // If the fresh request returns null, the older last-known fix is still used.
                lm.getCurrentLocation(provider, null, mainExecutor) { loc -> saved(loc ?: last) }
            }
        } else {
            saved(last)
        }
    }

    /** Manual entry fallback — type your own lat/lng from Google Maps (long-press your home). */
    fun askManualLocation(done: (() -> Unit)?) {
        val s = Store(this)
        val inp = input("e.g. 31.5204, 74.3587").apply {
            inputType = InputType.TYPE_CLASS_TEXT
            if (s.hasLocation) setText("%.4f, %.4f".format(Locale.US, s.lat, s.lng))
        }
        val wrap = vbox(20).also { it.addFull(inp) }
        AlertDialog.Builder(this)
            .setTitle("Latitude, longitude")
            .setMessage("In Google Maps, long-press your home and copy the two numbers.")
            .setView(wrap)
            .setPositiveButton("Save") { _, _ ->
                val parts = inp.text.toString().split(',', ' ').filter { it.isNotBlank() }
                // Splitting on commas and spaces and dropping blanks turns "31.5204, 74.3587" into
                // two numbers; any extra tokens are ignored.
                val lat = parts.getOrNull(0)?.toDoubleOrNull()
                val lng = parts.getOrNull(1)?.toDoubleOrNull()
                // Out-of-range or unparsable input is rejected and nothing is saved.
                if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    toast(this, "That doesn't look like 'latitude, longitude'.")
                } else {
                    s.lat = lat; s.lng = lng
                    Planner.replan(this)
                    toast(this, "Location saved")
                    done?.invoke()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
