/*
 * Drives the modules as the host would and prints every callback. The video trimmer runs on one
 * source with video, audio and text tracks and one with only a text track. The camera page runs
 * once in photo mode and once in scan mode, fed with synthetic barcode frames.
 */
package uts.sdk.modules

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.utsImeiFrameCamera.isImeiFrameCameraReadyByJs
import uts.sdk.modules.utsVideoClip.trimVideoClipByJs

/** The example: calls each module as the host would and prints what the callbacks receive. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        println("isImeiFrameCameraReadyByJs: " + isImeiFrameCameraReadyByJs())

        // Clears the recorded calls, so the index 0 below refers to the first trim's callback.
        Host.start()
        Host.source("/sdcard/DCIM/movie.mp4", "video/avc" to ByteArray(3000) { 1 }, "audio/mp4a-latm" to ByteArray(2000) { 2 }, "text/vtt" to ByteArray(500) { 3 })
        trimVideoClipByJs("file:///sdcard/DCIM/movie.mp4", 2, 5, Host.callback("success"), Host.callback("fail"))
        println("  size: " + File(Host.calls[0].removePrefix("success:")).length())
        Host.source("/sdcard/DCIM/subtitles.mp4", "text/vtt" to ByteArray(500))
        trimVideoClipByJs("/sdcard/DCIM/subtitles.mp4", 0, 5, Host.callback("success"), Host.callback("fail"))

        val photo = Host.camera(false) { page ->
            Host.click(page.getWindow().getDecorView(), "拍照")
            Host.feed(page, "IMEI 356938035643809")
        }
        // Index 1 holds the result because the camera flow records "closed" first.
        println("  size: " + File(photo[1].removePrefix("success:")).length())
        Host.camera(true) { page -> Host.feed(page, "INV-2026-0042") }
    }
}
