/*
 * Shows a camera preview with a green frame drawn over it and ends with a result for the calling
 * activity. The intent's scan flag picks the mode. In scan mode each preview frame's luminance
 * inside the frame is decoded as a barcode. In photo mode the first frame after the button press
 * is cropped to the frame and saved as a JPEG in the cache folder. The camera opens only once both
 * the CAMERA permission and the preview surface exist, from whichever callback comes last. It is
 * released in onPause.
 */
package uts.sdk.modules.utsImeiFrameCamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.FileOutputStream

// The frame: the middle 70% of the width and 30% of the height, on even (NV21 chroma) coordinates.
fun frameRect(width: Int, height: Int): Rect {
    // Clearing the lowest bit rounds each edge down to an even number. For 640x480 this gives left
    // 96, top 168, right 544 and bottom 312, a 448x144 crop. A width of 101 gives a left edge of
    // 15, rounded down to 14.
    return Rect(width * 15 / 100 and 1.inv(), height * 35 / 100 and 1.inv(), width * 85 / 100 and 1.inv(), height * 65 / 100 and 1.inv())
}

// 相机页面：拍照模式把取景框内的画面存成 JPEG，扫码模式识别框内的条码。
class ImeiFrameCameraActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Non-null only between a successful open in startCamera and onPause, and startCamera uses
     * this to avoid opening a second camera.
     */
    var camera: Camera? = null
    var holder: SurfaceHolder? = null
    /**
     * Read once from the intent; when true no photo button exists and frames are only decoded.
     */
    var scan = false
    /**
     * Set by the photo button and read by the next preview frame, which then saves and ends the
     * page.
     */
    var shoot = false
    /**
     * Taken from the camera parameters at open; onPreviewFrame and saveJpeg use them for the crop
     * and for NV21 indexing.
     */
    var previewWidth = 0
    var previewHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scan = getIntent().getBooleanExtra("inventory_scan", false)
        val root = FrameLayout(this)
        val surface = SurfaceView(this)
        surface.getHolder().addCallback(this)
        root.addView(surface)
        root.addView(object : View(this) {
            val paint = Paint().apply {
                setColor(Color.GREEN)
                setStyle(Paint.Style.STROKE)
                setStrokeWidth(6f)
            }
            override fun onDraw(canvas: Canvas) {
                // Uses the overlay's own size, while onPreviewFrame uses the preview size, so both
                // frames cover the same share of their picture.
                canvas.drawRect(frameRect(getWidth(), getHeight()), paint)
            }
        })
        val bar = LinearLayout(this)
        if (!scan) {
            bar.addView(button("拍照") { shoot = true })
        }
        // A RESULT_FIRST_USER result with only an action extra tells the caller that the user
        // chose to type the value.
        bar.addView(button("手动输入") { finishWith(RESULT_FIRST_USER, Intent().putExtra("imei_action", "manual")) })
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        setContentView(root)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes to onRequestPermissionsResult, which does not check this request
            // code.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    fun button(text: String, onClick: () -> Unit): Button {
        val button = Button(this)
        button.setText(text)
        button.setOnClickListener { onClick() }
        return button
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults array counts as a refusal.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            finishWith(RESULT_FIRST_USER, Intent().putExtra("imei_message", "没有相机权限，无法拍照"))
        }
    }

    override fun onResume() {
        super.onResume()
        // This does nothing until surfaceCreated has stored a holder. The camera therefore starts
        // from whichever of the two calls comes second.
        startCamera()
    }

    override fun onPause() {
        super.onPause()
        // The callback is cleared before release so no frame reaches onPreviewFrame for a released
        // camera. Setting camera to null lets the next onResume open it again.
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(created: SurfaceHolder) {
        holder = created
        startCamera()
    }

    override fun surfaceChanged(changed: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(destroyed: SurfaceHolder) {
        holder = null
    }

    // The preview needs both the camera permission and a surface to show on.
    fun startCamera() {
        val surface = holder
        if (surface == null || camera != null || isFinishing() ||
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        try {
            // Any failure from here on, including a device without a camera to open, ends the page
            // with a message instead of crashing.
            val opened = Camera.open()
            camera = opened
            val size = opened.getParameters().getPreviewSize()
            previewWidth = size.width
            previewHeight = size.height
            opened.setPreviewDisplay(surface)
            opened.setPreviewCallback(this)
            opened.startPreview()
        } catch (e: Throwable) {
            finishWith(RESULT_FIRST_USER, Intent().putExtra("imei_message", "相机启动失败，请重试"))
        }
    }

    override fun onPreviewFrame(data: ByteArray, previewCamera: Camera) {
        if (isFinishing()) {
            return
        }
        // With a 640x480 preview this is the 448x144 area starting at (96, 168).
        val frame = frameRect(previewWidth, previewHeight)
        if (scan) {
            // Only the Y plane is read, so colour does not matter to decoding, and a new reader is
            // made for each frame.
            val source = PlanarYUVLuminanceSource(data, previewWidth, previewHeight, frame.left, frame.top, frame.width(), frame.height(), false)
            try {
                val code = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).getText()
                // finish makes isFinishing true, so frames still arriving before onPause return at
                // the top.
                finishWith(RESULT_OK, Intent().putExtra("inventory_barcode", code))
            } catch (e: ReaderException) {
                // No barcode in this frame: the preview goes on.
            }
        } else if (shoot) {
            val result = Intent()
            try {
                result.putExtra("imei_frame_path", saveJpeg(data, frame))
            } catch (e: Throwable) {
                // Without a path Index.kt reports that the crop failed.
            }
            // The result is OK even when saving failed; only the missing path extra shows the
            // failure.
            finishWith(RESULT_OK, result)
        }
    }

    // Converts the frame's part of the NV21 picture to RGB and writes it to the cache folder.
    fun saveJpeg(data: ByteArray, frame: Rect): String {
        val pixels = IntArray(frame.width() * frame.height())
        for (y in 0 until frame.height()) {
            for (x in 0 until frame.width()) {
                val px = frame.left + x
                val py = frame.top + y
                // Y bytes form a row-major plane of previewWidth per row. The neutral byte 128
                // gives 1.164 * 112, which is about 130, and anything at or below 16 gives black.
                val lum = 1.164f * ((data[py * previewWidth + px].toInt() and 255) - 16).coerceAtLeast(0)
                // NV21 puts one VU pair per 2x2 block after the Y plane. For (96, 168) in 640x480
                // the pair starts at 307200 + 84 * 640 + 96 = 361056, with V first.
                val chroma = previewWidth * previewHeight + (py / 2) * previewWidth + (px and 1.inv())
                val v = (data[chroma].toInt() and 255) - 128
                val u = (data[chroma + 1].toInt() and 255) - 128
                pixels[y * frame.width() + x] = Color.rgb(
                    (lum + 1.596f * v).toInt().coerceIn(0, 255),
                    (lum - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255),
                    (lum + 2.018f * u).toInt().coerceIn(0, 255))
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, frame.width(), frame.height(), Bitmap.Config.ARGB_8888)
        // A millisecond timestamp names the file, so photos taken in separate runs of the page do
        // not overwrite each other.
        val file = File(getCacheDir(), "imei_frame_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                // The exception reaches onPreviewFrame, which then returns without a path. use
                // closes the stream either way.
                throw IllegalStateException("JPEG")
            }
        }
        return file.getAbsolutePath()
    }

    fun finishWith(resultCode: Int, data: Intent) {
        // The result must be set before finish so the caller's onActivityResult receives it.
        setResult(resultCode, data)
        finish()
    }
}
