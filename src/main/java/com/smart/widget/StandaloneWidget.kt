/*
 * Overlay activity that starts this app's widget service, asks it through sendWidget to load the
 * bundled widget.zip, and closes.
 */
package com.smart.widget

import android.content.Intent
import android.util.Log

class StandaloneWidget(val widgetPath: String = "file:///android_asset/widget.zip") :
    OverlayActivity() {
    val TAG = "StandaloneWidget"

    override fun runOverlay() {
        startWidget()
    }

    private fun startWidget() {
        startService(
            Intent(
                this,
                WidgetService::class.java
            )
        )
        sendWidget(this, TAG, packageName)
        finish()
    }

    /**
     * Delegates first and then logs the intent, so a failed start throws before anything is
     * logged.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        Log.d(TAG, intent.toString())
    }

}
