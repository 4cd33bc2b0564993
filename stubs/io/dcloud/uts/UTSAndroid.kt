// Stand-in for the uni-app host's UTSAndroid (the real one ships only inside the host's vendor SDK):
// the page activity the host runs, and the host's duty of handing that activity's results on.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    /** The host sets its page activity; null until it does. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    /** The host calls this from its page activity's onActivityResult. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
