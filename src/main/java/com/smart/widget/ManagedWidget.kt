/*
 * Activity that opens the widget manager app when it is installed, then hands that app's service
 * this package's widget.zip content URI with read access, and closes.
 */
package com.smart.widget

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ManagedWidget : AppCompatActivity() {

    val TAG = "ManagedWidget"
    val WIDGET_MANAGER_PKG = "com.smart.widget.manager"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startDesktop()
        sendWidget(
            context = this,
            TAG = TAG,
            toPackage = WIDGET_MANAGER_PKG,
            widgetPath = "content://${packageName}/widget.zip"
        )
        finish()
    }

    /**
     * Returns without launching anything when the manager package has no launch intent. NEW_TASK
     * is added because the launched app runs in its own task.
     */
    private fun startDesktop() {
        val intent =
            packageManager.getLaunchIntentForPackage(WIDGET_MANAGER_PKG) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
