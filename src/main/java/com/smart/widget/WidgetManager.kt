/*
 * Overlay activity that only starts this app's widget service and then finishes.
 */
package com.smart.widget

import android.content.Intent

class WidgetManager : OverlayActivity() {
    override fun runOverlay() {
        startService(
            Intent(
                this,
                WidgetService::class.java
            )
        )
        finish()
    }

}
