/*
 * Checks each way the camera page can end and what the callbacks receive. Host.camera opens the
 * page from the host activity, runs the given user action, then hands the page's result back
 * through UTSAndroid. It returns the recorded calls. The last case checks what happens when the
 * host has no page activity.
 */
package uts.sdk.modules

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.utsImeiFrameCamera.*

@RunWith(RobolectricTestRunner::class)
class ImeiFrameCameraTest {
    @Test
    fun photoIsTheFrameAsJpeg() {
        assertTrue(isImeiFrameCameraReadyByJs())
        val calls = Host.camera(false) { page ->
            Host.click(page.getWindow().getDecorView(), "拍照")
            Host.feed(page, "IMEI 356938035643809")
        }
        // The closed callback fires before the result's own callback.
        assertEquals("closed", calls[0])
        val photo = BitmapFactory.decodeFile(calls[1].removePrefix("success:"))
        // The saved photo is exactly the 448x144 crop of the 640x480 frame.
        assertEquals(frameRect(640, 480).width(), photo.getWidth())
        assertEquals(frameRect(640, 480).height(), photo.getHeight())
    }

    @Test
    fun scanGivesTheFirstBarcodeRead() {
        val calls = Host.camera(true) { page ->
            Host.feed(page, null)
            assertFalse(page.isFinishing())
            Host.feed(page, "INV-2026-0042")
        }
        // After the first successful read the page finishes, so only one success is recorded.
        assertEquals(listOf("closed", "success:INV-2026-0042"), calls)
    }

    @Test
    fun manualEntryBackRefusalAndNoPage() {
        assertEquals(listOf("closed", "manual"), Host.camera(false) { Host.click(it.getWindow().getDecorView(), "手动输入") })
        // The same manual button gives "manual" in photo mode but "fallback" in scan mode.
        assertEquals(listOf("closed", "fallback"), Host.camera(true) { Host.click(it.getWindow().getDecorView(), "手动输入") })
        // Going back leaves no result extras, so only closed fires.
        assertEquals(listOf("closed"), Host.camera(false) { it.onBackPressed() })
        // Without the permission startCamera returns early, and the denial is delivered by hand.
        val refused = Host.camera(false, false) {
            it.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertEquals(listOf("closed", "fail:没有相机权限，无法拍照"), refused)

        Host.start()
        UTSAndroid.setUniActivity(null)
        captureImeiFrameByJs(Host.callback("success"), Host.callback("fail"), Host.callback("manual"), Host.callback("closed"))
        // With no page activity the call fails at once, and closed never fires.
        assertEquals(listOf("fail:无法打开相机页面"), Host.calls)
    }
}
