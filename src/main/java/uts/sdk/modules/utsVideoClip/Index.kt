package uts.sdk.modules.utsVideoClip

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.nio.ByteBuffer

// 从 "file://" URI 中取出真实路径，content:// 保持原样（Uri.parse + setDataSource）
fun localPath(src: String): String {
	return if (src.startsWith("file://")) src.substring(7) else src
}

// 把源文件某条轨道(track)里落在 [startUs, endUs] 区间内的样本按原样写入 muxer。
// 不解码、不重新编码，只是重新打包，所以画质、原音频都不损失，速度也很快。
fun copyTrack(extractor: MediaExtractor, muxer: MediaMuxer, srcIndex: Int, dstIndex: Int, startUs: Long, endUs: Long) {
	extractor.selectTrack(srcIndex)
	// Starts from the nearest sync frame at or before startUs, so the first copied video sample
	// can be decoded without earlier frames.
	extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
	// One 1 MiB buffer is reused for every sample; a sample larger than this makes readSampleData
	// throw, and the outer catch reports failure.
	val buffer = ByteBuffer.allocate(1024 * 1024)
	val bufferInfo = MediaCodec.BufferInfo()
	var written = 0L
	while (true) {
		val sampleTime = extractor.getSampleTime()
		if (sampleTime < 0 || sampleTime > endUs) { break }
		val sampleSize = extractor.readSampleData(buffer, 0)
		if (sampleSize < 0) { break }
		bufferInfo.offset = 0
		bufferInfo.size = sampleSize
		// Samples before startUs, from the backward seek's sync frame on, get 0, 1, 2 ... in order,
		// so none is negative or shares a timestamp. Example: startUs 5,000,000 and a sync frame at
		// 4,200,000 give pts 0; a sample at 5,500,000 gives 500,000.
		bufferInfo.presentationTimeUs = maxOf(sampleTime - startUs, written++)
		bufferInfo.flags = extractor.getSampleFlags()
		muxer.writeSampleData(dstIndex, buffer, bufferInfo)
		if (!extractor.advance()) { break }
	}
	// The track is unselected so the next copyTrack call on the same extractor reads only its own
	// track.
	extractor.unselectTrack(srcIndex)
}

/**
 * 把视频裁剪成 seconds 秒。
 * @param src 本地路径(file://...) 或 content://
 * @param startSec 从第几秒开始截
 * @param seconds 截多长(秒)
 * @param success callback 回调,成功的时候会带上结果 path
 * @param fail callback 回调,失败的时候会带上提示信息 message
 */
fun trimVideoClip(src: String, startSec: Number, seconds: Number, success: ((path: String) -> Unit), fail: ((message: String) -> Unit)) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		fail("无法读取视频")
		return
	}
	// 1. 截完的新文件放到 App 缓存目录里
	val destPath = activity.getCacheDir().getAbsolutePath() + "/clip_" + Date.now().toString(10) + ".mp4"

	var extractor: MediaExtractor? = null
	var muxer: MediaMuxer? = null
	try {
		// 2. 打开源视频并读出它的所有轨道(音频、视频)
		val ex = MediaExtractor()
		extractor = ex
		if (src.startsWith("content://")) {
			ex.setDataSource(activity, Uri.parse(src), null)
		} else {
			ex.setDataSource(localPath(src))
		}
		val trackCount = ex.getTrackCount()

		// mime 以 video/ 或 audio/ 开头的才是可截取的音视频轨
		val inTracks = UTSArray<Int>()
		val inFormats = UTSArray<MediaFormat>()
		for (i in 0 until trackCount) {
			val format = ex.getTrackFormat(i)
			val mime = format.getString(MediaFormat.KEY_MIME)  // MediaFormat.KEY_MIME = "mime"
			if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
				inTracks.push(i)
				inFormats.push(format)
			}
		}
		if (numberEquals(inTracks.length, 0)) {
			ex.release()
			extractor = null
			fail("这个视频无法截取，请换一个")
			return
		}

		// 3. 创建"输出器" muxer,把保留的轨道都加进去,准备开始写
		val mux = MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
		muxer = mux
		val outTracks = UTSArray<Int>()
		for (i in 0 until inFormats.length.toInt()) {
			val format = inFormats[i]
			val mime = format.getString(MediaFormat.KEY_MIME)
			// 手机竖着拍的视频(方向不是0) 截完要保持原方向,读原视频的旋转角度设进去
			if (mime != null && mime.startsWith("video/")) {
				try {
					if (format.containsKey(MediaFormat.KEY_ROTATION)) {
						// The orientation hint must be set before mux.start(), which is why it is
						// read while the tracks are being added.
						mux.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
					}
				} catch (rotErr: Throwable) { }
			}
			outTracks.push(mux.addTrack(format))
		}
		mux.start()

		// 4. 算出要从原文件的哪一段开始截(单位: 微秒, 1秒=1000000微秒)
		val startUs = (Math.max(0, startSec) * 1000000).toLong()
		// The length is at least one second. Example: startSec 2, seconds 0.5 gives startUs
		// 2,000,000 and endUs 3,000,000.
		val endUs = startUs + (Math.max(1, seconds) * 1000000).toLong()

		// 5. 一条条轨道的把这段时间里的样本按原样拷进新文件
		for (j in 0 until inTracks.length.toInt()) {
			// inTracks[j] and outTracks[j] pair up by position, because both arrays were filled in
			// the same order.
			copyTrack(ex, mux, inTracks[j], outTracks[j], startUs, endUs)
		}

		// 6. 关掉输出文件,截取完成
		mux.stop()
		mux.release()
		muxer = null
		ex.release()
		extractor = null
		try {
			val destFile = File(destPath)
			// A file of 1000 bytes or less is treated as a failed clip, for example when no
			// samples fell inside the range.
			if (destFile.exists() && destFile.length() >= 1000) {
				success(destPath)
			} else {
				fail("视频截取失败，请换一个视频")
			}
		} catch (sizeErr: Throwable) {
			fail("视频截取失败，请换一个视频")
		}
		return

	} catch (err: Throwable) {
		// muxer and extractor are set to null after release, so this path never releases them a
		// second time.
		try { if (muxer != null) { muxer.release() } } catch (ignore: Throwable) {}
		try { if (extractor != null) { extractor.release() } } catch (ignore: Throwable) {}
		fail("视频截取失败，请换一个视频")
	}
}

/**
 * 把视频裁剪成 seconds 秒(JS 回调版)。
 * @param src 本地路径(file://...) 或 content://
 * @param startSec 从第几秒开始截
 * @param seconds 截多长(秒)
 * @param success callback 回调,成功的时候会带上结果 path
 * @param fail callback 回调,失败的时候会带上提示信息 message
 */
fun trimVideoClipByJs(src: String, startSec: Number, seconds: Number, success: UTSCallback, fail: UTSCallback) {
	// 回调没有现成的 fnJS 时，包装一个并缓存到 fnJS 上
	trimVideoClip(src, startSec, seconds, (success.fnJS ?: run {
		success.fnJS = fun(path: String) {
			success.invoke(path)
		}
		success.fnJS
	}) as ((path: String) -> Unit), (fail.fnJS ?: run {
		fail.fnJS = fun(message: String) {
			fail.invoke(message)
		}
		fail.fnJS
	}) as ((message: String) -> Unit))
}
