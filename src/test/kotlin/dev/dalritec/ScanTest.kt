/*
 * These tests drive the wake code screens under Robolectric and feed camera frames through the
 * shadow camera's preview callback. In the add flow, CodesActivity starts ScanActivity for a
 * result, and the scanned value is handed back by hand. A label dialog then stores the code. In
 * verify mode the scanner accepts only a saved code and finishes only then.
 */
package dev.dalritec

import android.app.Activity
import android.content.Intent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Wake codes: CodesActivity and ScanActivity, with ShadowCamera handing over the frames. */
class ScanTest : AppTest() {

    /** An NV21 preview frame of the camera's size that holds [text] as a QR code. */
    @Suppress("DEPRECATION")
    private fun ScanActivity.show(text: String) {
        val cam = camera!!
        val size = cam.parameters.previewSize
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // An NV21 frame holds width×height luma bytes followed by half as many chroma bytes. A
        // 640×480 preview gives 460,800 bytes, and filling them with 128 leaves the chroma
        // neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width)
            // Only the luma plane is written, with 0 for a dark module and 255 for a light one.
            // The matrix was encoded at the preview size, so each pixel maps to one cell.
            frame[y * size.width + x] = if (qr[x, y]) 0 else 255.toByte()
        shadowOf(cam).invokePreviewCallback(frame)
        // Idling lets the activity finish handling the frame before the caller asserts.
        idle()
    }

    @Test
    fun addingTheFirstCodeScansItAsksForALabelAndListsIt() {
        val codes = start(CodesActivity::class.java)
        codes.click("Add your first code")
        // The same request intent starts the scanner and later routes its result back to
        // CodesActivity.
        val request = shadowOf(codes).nextStartedActivityForResult.intent
        val scan = start(ScanActivity::class.java, request)
        scan.show("ROUTER-7F3A")
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)

        shadowOf(codes).receiveResult(request, Activity.RESULT_OK, shadowOf(scan).resultIntent)
        idle()
        answerDialog("Hallway router")
        assertEquals(listOf(WakeCode("Hallway router", "ROUTER-7F3A")), store.codes)
        assertTrue("Hallway router" in codes.texts())
    }

    @Test
    fun aSavedCodeIsRefusedASecondTimeAndRemovedAfterTheConfirm() {
        store.codes = listOf(WakeCode("Hall", "HALL-1"))
        val codes = start(CodesActivity::class.java)
        codes.click("Add another code")
        val request = shadowOf(codes).nextStartedActivityForResult.intent
        // This skips the scanner and builds the result straight from a "value" extra, which is the
        // key CodesActivity reads.
        shadowOf(codes).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("value", "HALL-1"))
        idle()
        assertEquals("That code is already registered.", toast())
        assertEquals(1, store.codes.size)

        codes.click("Remove")
        // Calling answerDialog with no text confirms the removal.
        answerDialog()
        assertTrue(store.codes.isEmpty())
        assertTrue("No codes yet." in codes.texts())
    }

    @Test
    fun verifyRefusesACodeThatIsNotSavedAndAcceptsASavedOne() {
        store.codes = listOf(WakeCode("Hall", "HALL-1"))
        val scan = start(ScanActivity::class.java, Intent(app, ScanActivity::class.java).putExtra("mode", "verify"))
        scan.show("SOMETHING-ELSE")
        assertEquals("That's not one of your wake codes.", toast())
        // An unknown code leaves the scanner open, so the next frame can still be scanned.
        assertFalse(scan.isFinishing)

        scan.show("HALL-1")
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
    }
}
