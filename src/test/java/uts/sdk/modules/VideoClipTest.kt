/*
 * Checks that a trimmed clip holds only the audio and video samples of the requested window and
 * lands in the cache folder. It also checks the three failure messages. TimedExtractor replaces
 * Robolectric's extractor so that samples have times.
 */
package uts.sdk.modules

import android.media.MediaExtractor
import android.media.MediaFormat
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import uts.sdk.modules.utsVideoClip.trimVideoClipByJs

/** Robolectric's extractor gives samples no times: here sample i of each track lies at i seconds. */
@Implements(MediaExtractor::class)
class TimedExtractor {
    var track = 0
    var index = 0

    @Implementation fun setDataSource(path: String) {}
    @Implementation fun getTrackCount() = 3
    @Implementation fun getTrackFormat(i: Int) = MediaFormat().apply { setString(MediaFormat.KEY_MIME, listOf("video/avc", "text/vtt", "audio/aac")[i]) }
    @Implementation fun selectTrack(i: Int) { track = i }
    /**
     * Whole seconds are kept by truncation, so a seek to 1.2 s sets index 1, which is the sample
     * at or before that time.
     */
    @Implementation fun seekTo(timeUs: Long, mode: Int) { index = (timeUs / 1000000).toInt() }
    @Implementation fun getSampleTime() = index * 1000000L
    /**
     * It never reports an end, so the trimmer has to stop by the sample times.
     */
    @Implementation fun advance(): Boolean { index++; return true }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        buffer.clear()
        // Each sample is 700 bytes of track * 10 + index, so sample 2 of track 2 is filled with
        // 22.
        buffer.put(ByteArray(700) { (track * 10 + index).toByte() }).flip()
        return 700
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoClipTest {
    @Test
    @Config(shadows = [TimedExtractor::class])
    fun clipHoldsTheAudioAndVideoSamplesOfTheWindow() {
        val host = Host.start()
        trimVideoClipByJs("file:///sdcard/movie.mp4", 1.2, 0.5, Host.callback("success"), Host.callback("fail"))
        // single() also asserts that exactly one callback fired.
        val clip = File(Host.calls.single().removePrefix("success:"))
        assertEquals(host.getCacheDir(), clip.getParentFile())
        // From the sample before 1.2 s to 2.2 s (one second at least): samples 1 and 2 of tracks 0 and 2.
        val expected = listOf(1, 2, 21, 22).map { ByteArray(700) { _ -> it.toByte() } }
        // The file must hold exactly these sample bytes in this order.
        assertArrayEquals(expected.reduce { a, b -> a + b }, clip.readBytes())
    }

    @Test
    fun failures() {
        val host = Host.start()
        // Without a page activity the trimmer fails with the first message.
        UTSAndroid.setUniActivity(null)
        trimVideoClipByJs("/sdcard/a.mp4", 0, 5, Host.callback("success"), Host.callback("fail"))
        UTSAndroid.setUniActivity(host)
        // A source with only a text track gives the second message.
        Host.source("/sdcard/b.mp4", "text/vtt" to ByteArray(5000))
        trimVideoClipByJs("/sdcard/b.mp4", 0, 5, Host.callback("success"), Host.callback("fail"))
        // The default extractor gives these samples no times, and this source is expected to give
        // the third message.
        Host.source("/sdcard/c.mp4", "video/avc" to ByteArray(600), "audio/aac" to ByteArray(300))
        trimVideoClipByJs("/sdcard/c.mp4", 0, 5, Host.callback("success"), Host.callback("fail"))
        assertEquals(listOf("fail:无法读取视频", "fail:这个视频无法截取，请换一个", "fail:视频截取失败，请换一个视频"), Host.calls)
    }
}
