/*
 * Gates a subclass's overlay behind the draw-over-other-apps permission. onCreate either runs the
 * overlay or opens this package's permission screen. onRestart is reached when the user comes back
 * from that screen, checks the permission again, and then runs the overlay or finishes.
 */
package com.smart.widget

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity

/**
 * Runs the overlay once the app may draw over other apps; without that permission, opens its
 * settings screen first.
 */
abstract class OverlayActivity : AppCompatActivity() {

    /**
     * Called only after canDrawOverlays has returned true, from onCreate or onRestart.
     */
    abstract fun runOverlay()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.canDrawOverlays(this)) {
            runOverlay()
        } else {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Back from the permission screen: runs the overlay if it was granted, else closes.
     */
    override fun onRestart() {
        super.onRestart()
        if (Settings.canDrawOverlays(this)) {
            runOverlay()
        } else {
            finish()
        }
    }
}
