/*
 * Preview frames are decoded with ZXing once the camera is open. The camera opens only while the
 * CAMERA permission is held, from the prompt's result or from onResume, and is released in every
 * onPause. Preview needs both the camera and a valid surface, and whichever is ready second starts
 * it: startCamera's own call or the SurfaceHolder callback.
 */
package dev.dalritec

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Scans a barcode or QR code from the camera's preview frames. Mode "register" returns the first
 * decoded text as "value"; mode "verify" accepts only the value of a saved wake code. Back or
 * Cancel ends with RESULT_CANCELED.
 */
@Suppress("DEPRECATION")
class ScanActivity : BaseActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no camera is held; startCamera returns early on non-null, so the permission
     * result and onResume never open a second one.
     */
    internal var camera: Camera? = null
    private lateinit var preview: SurfaceView
    /**
     * One reader serves every frame; onPreviewFrame resets it after each attempt.
     */
    private val reader = MultiFormatReader()
    private var verify = false
    // The last refused code, so one code held in view is refused once, not every frame.
    private var refused: String? = null

    /**
     * A refusal closes without setResult, so the caller gets the default RESULT_CANCELED.
     */
    private val camPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera()
            else {
                toast(this, "Camera permission denied. Allow it to scan your wake codes.")
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other mode, or none, scans for registering.
        verify = intent.getStringExtra("mode") == "verify"
        val root = page(if (verify) "Scan a wake code" else "Scan a new code")
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360))
            .apply { topMargin = dp(16) })
        root.label(
            if (verify) "Point the camera at one of your wake codes." else "Point the camera at the barcode or QR code.",
            14f, Pal.MUTED, top = 12
        )
        root.btn("Cancel", Btn.GHOST, 16) { finish() }
        setScreen(root)
        // When the permission is already held nothing is asked, and onResume, which follows
        // onCreate, opens the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            camPerm.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
    }

    override fun onPause() {
        // The callback is cleared before stopping so no frame reaches onPreviewFrame for a
        // released camera.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        super.onPause()
    }

    private fun startCamera() {
        if (camera != null) return
        // Camera.open() returns null with no back-facing camera and throws when the camera can't
        // be had; both cases toast and close.
        camera = runCatching { Camera.open() }.getOrNull() ?: run {
            toast(this, "Couldn't open the camera.")
            return finish()
        }
        camera?.apply {
            // Only the on-screen preview turns to portrait; frame bytes keep the sensor's
            // orientation.
            setDisplayOrientation(90)
            setPreviewCallback(this@ScanActivity)
        }
        // If the surface already exists, its surfaceCreated passed with no camera, so preview is
        // started by hand.
        if (preview.holder.surface?.isValid == true) surfaceCreated(preview.holder)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply { setPreviewDisplay(holder); startPreview() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit

    /** Each NV21 frame's luminance plane is decoded; a frame without a code is skipped. */
    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        // An NV21 frame starts with width × height luminance bytes, read whole: crop at (0, 0),
        // full size, not mirrored.
        val size = cam.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            // No readable code throws ReaderException and skips the frame; the reset in finally
            // still runs.
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        if (verify && Store(this).codes.none { it.value == text }) {
            // Example: code A in view toasts on its first frame only; showing B, then A again,
            // toasts for A again.
            if (text != refused) toast(this, "That's not one of your wake codes.")
            refused = text
            return
        }
        setResult(RESULT_OK, Intent().putExtra("value", text))
        finish()
    }
}
