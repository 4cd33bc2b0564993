/*
 * Launches a camera activity inside the host app, either to photograph an IMEI frame or to scan an
 * inventory barcode, and routes its result back to the caller. The entry points store the caller's
 * callbacks in module-level variables, then openCamera starts the activity with a fixed request
 * code. One activity-result listener, registered on first use, matches that code, takes and clears
 * the callbacks, fires the closed callback, then success, failure or the manual fallback based on
 * the result code and extras. The ByJs variants adapt UTSCallback objects to Kotlin function
 * types.
 */
package uts.sdk.modules.utsImeiFrameCamera

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val ACTIVITY_CLASS = "uts.sdk.modules.utsImeiFrameCamera.ImeiFrameCameraActivity"
val REQUEST_CODE = 28731

/**
 * Only one pending request is tracked, so each new openCamera call replaces these callbacks.
 */
var onPhoto: ((String) -> Unit)? = null
var onFail: ((String) -> Unit)? = null
var onManual: (() -> Unit)? = null
var onClosed: (() -> Unit)? = null
/**
 * Set once and never reset here, so the result listener is registered with the host only one time.
 */
var listener: ((Int, Int, Intent?) -> Unit)? = null

/**
 * The listener is left in place so it stays registered for later requests.
 */
fun clear() {
    onPhoto = null
    onFail = null
    onManual = null
    onClosed = null
}

fun captureImeiFrame(
    success: (String) -> Unit,
    fail: (String) -> Unit,
    manual: () -> Unit,
    closed: () -> Unit
) {
    // openCamera does not take the closed callback, so it is stored here first.
    onClosed = closed
    openCamera(false, success, fail, manual)
}

fun scanInventoryBarcode(
    success: (String) -> Unit,
    fail: (String) -> Unit,
    fallback: () -> Unit,
    closed: () -> Unit
) {
    onClosed = closed
    openCamera(true, success, fail, fallback)
}

fun openCamera(
    scan: Boolean,
    success: (String) -> Unit,
    fail: (String) -> Unit,
    alternate: () -> Unit
) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        fail("无法打开相机页面")
        return
    }
    onPhoto = success
    onFail = fail
    onManual = alternate
    // The activity result listener is registered only once and reads the current callbacks
    if (listener == null) {
        listener = fun(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_CODE) {
                return
            }
            // Callbacks are copied before clear() so they can still run, and a callback that
            // starts a new capture fills fresh slots that are not wiped afterward.
            val photoCB = onPhoto
            val failCB = onFail
            val manualCB = onManual
            val closedCB = onClosed
            clear()
            // Closed fires for every matching result, including a cancel, where no other callback
            // runs.
            closedCB?.invoke()
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The barcode extra takes precedence over the photo path; a missing or empty value
                // is reported through the failure callback.
                val path = data.getStringExtra("inventory_barcode") ?: data.getStringExtra("imei_frame_path")
                if (path != null && path.length > 0) {
                    photoCB?.invoke(path)
                } else {
                    failCB?.invoke("照片裁切失败，请重试")
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
                // RESULT_FIRST_USER carries either a manual-entry request or an error message
                if (data.getStringExtra("imei_action") == "manual") {
                    manualCB?.invoke()
                } else {
                    failCB?.invoke(data.getStringExtra("imei_message") ?: "相机启动失败，请重试")
                }
            }
        }
        UTSAndroid.onAppActivityResult(listener!!)
    }
    try {
        val intent = Intent()
        intent.setComponent(ComponentName(activity.getPackageName(), ACTIVITY_CLASS))
        intent.putExtra("inventory_scan", scan)
        activity.startActivityForResult(intent, REQUEST_CODE)
    } catch (e: Throwable) {
        // Callbacks are dropped so no later result can reach them after a failed launch.
        clear()
        fail("相机启动失败，请重试")
    }
}

fun captureImeiFrameByJs(
    success: UTSCallback,
    fail: UTSCallback,
    manual: UTSCallback,
    closed: UTSCallback
) {
    captureImeiFrame(
        (success.fnJS ?: run {
            success.fnJS = fun(path: String) { success.invoke(path); }
            success.fnJS
        }) as (path: String) -> Unit,
        (fail.fnJS ?: run {
            fail.fnJS = fun(message: String) { fail.invoke(message); }
            fail.fnJS
        }) as (message: String) -> Unit,
        (manual.fnJS ?: run {
            manual.fnJS = fun() { manual.invoke(); }
            manual.fnJS
        }) as () -> Unit,
        (closed.fnJS ?: run {
            closed.fnJS = fun() { closed.invoke(); }
            closed.fnJS
        }) as () -> Unit
    )
}

fun scanInventoryBarcodeByJs(
    success: UTSCallback,
    fail: UTSCallback,
    fallback: UTSCallback,
    closed: UTSCallback
) {
    scanInventoryBarcode(
        (success.fnJS ?: run {
            // Same caching as the capture variant, with the fallback callback passed as the
            // alternate path.
            success.fnJS = fun(code: String) { success.invoke(code); }
            success.fnJS
        }) as (code: String) -> Unit,
        (fail.fnJS ?: run {
            fail.fnJS = fun(message: String) { fail.invoke(message); }
            fail.fnJS
        }) as (message: String) -> Unit,
        (fallback.fnJS ?: run {
            fallback.fnJS = fun() { fallback.invoke(); }
            fallback.fnJS
        }) as () -> Unit,
        (closed.fnJS ?: run {
            closed.fnJS = fun() { closed.invoke(); }
            closed.fnJS
        }) as () -> Unit
    )
}

fun isImeiFrameCameraReadyByJs(): Boolean {
    return isImeiFrameCameraReady()
}

/**
 * Always returns true; no device or permission check is made.
 */
fun isImeiFrameCameraReady(): Boolean {
    return true
}
