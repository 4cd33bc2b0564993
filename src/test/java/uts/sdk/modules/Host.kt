package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.media.MediaFormat
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.utsImeiFrameCamera.*

/** Does the uni-app host's and the device's part for the example and the tests. */
object Host {
    // Shared by all calls; start clears it, so each camera run starts empty.
    val calls = mutableListOf<String>()

    /** A JS callback that prints and records what it gets, as "name" or "name:argument". */
    fun callback(name: String) = UTSCallback { args ->
        val call = (listOf(name) + args).joinToString(":")
        println(call)
        calls.add(call)
    }

    /** A plain page activity, set as the host's uni activity. */
    fun start(): Activity {
        calls.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        return activity
    }

    /** Registers a source with Robolectric's media extractor, one byte array a track. */
    fun source(path: String, vararg tracks: Pair<String, ByteArray>) {
        for ((mime, bytes) in tracks) {
            // Tracks are registered per path in the order given.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, bytes)
        }
    }

    /** Opens the camera page as the host does, lets the user act on it, hands its result on. */
    fun camera(scan: Boolean, allow: Boolean = true, act: (ImeiFrameCameraActivity) -> Unit): List<String> {
        val host = start()
        // Granted before launch so onCreate does not request it; with allow false, the test
        // delivers the refusal itself.
        if (allow) shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        if (scan) {
            scanInventoryBarcodeByJs(callback("success"), callback("fail"), callback("fallback"), callback("closed"))
        } else {
            captureImeiFrameByJs(callback("success"), callback("fail"), callback("manual"), callback("closed"))
        }
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val page = Robolectric.buildActivity(ImeiFrameCameraActivity::class.java, intent).setup().get()
        // The holder is still null in onResume, so it is this call that opens the camera.
        page.surfaceCreated(SurfaceView(page).holder)
        act(page)
        // Passes the page's result on to the module's listener, as the host's onActivityResult
        // would.
        UTSAndroid.dispatchActivityResult(REQUEST_CODE, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        return calls.toList()
    }

    /** Feeds a 640x480 NV21 preview frame: grey, with the text's CODE_128 barcode in the frame. */
    fun feed(page: ImeiFrameCameraActivity, text: String?) {
        // NV21 needs 1.5 bytes a pixel. Byte -128 is unsigned 128: mid grey luma and zero chroma.
        val frame = ByteArray(640 * 480 * 3 / 2) { -128 }
        if (text != null) {
            val r = frameRect(640, 480)
            val bars = Code128Writer().encode(text, BarcodeFormat.CODE_128, r.width(), r.height())
            for (y in 0 until r.height()) for (x in 0 until r.width()) {
                // Only luma inside the frame is written: black 0 for a bar, otherwise 255.
                frame[(r.top + y) * 640 + r.left + x] = if (bars[x, y]) 0 else -1
            }
        }
        // Needs page.camera, so surfaceCreated must have run first.
        shadowOf(page.camera).invokePreviewCallback(frame)
    }

    // Depth-first; clicks the first TextView with the text (a Button is one) and gives false if
    // none matches.
    fun click(view: View, text: String): Boolean = if (view is TextView && view.text.toString() == text) {
        view.performClick()
    } else {
        view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), text) }
    }
}
