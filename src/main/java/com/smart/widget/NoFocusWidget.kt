/*
 * Overlay activity that starts this app's widget service, asks it to load the bundled widget.zip,
 * then sends it an "unfocus" text request and closes.
 */
package com.smart.widget

import android.content.Intent
import android.util.Log

class NoFocusWidget(val widgetPath: String = "file:///android_asset/widget.zip") :
    OverlayActivity() {
    val TAG = "NoFocusWidget"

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
        // Targets this app's own package and uses the default asset path, not the widgetPath
        // property.
        sendWidget(this, TAG, packageName)
        val intent = Intent(this, WidgetService::class.java)
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TITLE, "unfocus")
        // setClassName replaces the component set by the constructor, so the target is
        // WIDGET_SERVICE_CLASS in this package.
        intent.setClassName(packageName, WIDGET_SERVICE_CLASS)
        startService(intent)
        finish()
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        Log.d(TAG, intent.toString())
    }

}
