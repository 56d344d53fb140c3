/*
 * Turns a shared zip archive into an overlay widget and keeps the widgets it shows in a list. An
 * ACTION_SEND of type text/uri-list carries a Uri in the widgetUri extra. receiveWidgetIntent
 * reads it, and saveWidgetPayload gives it a random UUID id and a directory named after that id,
 * then unzips the archive there. addWidgetView then builds a WidgetView for that id and adds it to
 * the window manager. The widgetViews list is shared with WidgetView, whose onRemove takes itself
 * out of it, and a text/plain send titled unfocus makes every listed view unfocusable.
 */
package com.smart.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream

class WidgetService(): Service() {
    companion object {
        private const val TAG = "WidgetService"
    }

    /**
     * Set in onCreate, which the service lifecycle runs before any onStartCommand, so
     * addWidgetView can rely on it.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Holds every view added by addWidgetView; WidgetView.onRemove removes its own entry, so the
     * list shrinks while views are being destroyed.
     */
    val widgetViews = arrayListOf<WidgetView>()

    override fun onCreate() {
        Log.d(TAG, "Entering onCreate()")
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "my_channel_01"
            val channel = NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)

            // The channel is created first because the notification is built against CHANNEL_ID,
            // and the notification id passed to startForeground must not be zero.
            startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build())
        }
        Log.d(TAG, "Leaving onCreate()")
    }

    /**
     * When an Intent is received to display a widget, we create a Widget View.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "Intent received.")
        Log.i(TAG, "Current package: ${packageName}")
        Log.d(TAG, intent.toString())
        // A sticky restart after the process was killed brings no intent.
        if (intent == null) return Service.START_STICKY
        val action = intent.action
        // This check and the text/plain check below are independent; an intent matching neither is
        // only logged.
        if (action == Intent.ACTION_SEND && intent.type == "text/uri-list") receiveWidgetIntent(intent)
        if (action == Intent.ACTION_SEND && intent.type == "text/plain" && intent.extras != null) {
            // Only a title equal to "unfocus" acts; any other title is ignored.
            if (intent.extras!!.get(Intent.EXTRA_TITLE) != null) {
                if (intent.extras!!.get(Intent.EXTRA_TITLE) == "unfocus") {
                    Log.d(TAG, "unfocus widget")
                    unfocusWidget()
                }
            }
        }
        Log.i(TAG, "Intent processed.")
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return Service.START_STICKY
    }

    private fun receiveWidgetIntent(intent: Intent) {
        Log.i(TAG, "Received widget intent")
        val widgetUri = getIntentWidgetUri(intent)
        // The payload is unzipped before the view exists because WidgetView loads index.html from
        // the sandbox inside its constructor.
        val widgetId = saveWidgetPayload(widgetUri)
        addWidgetView(widgetId)
    }

    private fun getIntentWidgetUri(intent: Intent): Uri {
        // A uri-list intent must carry a Uri under "widgetUri"; without it the `!!` throws.
        val widgetUri = intent.getParcelableExtra<Uri>("widgetUri")!!
        Log.i(TAG, "Received widget at uri ${widgetUri.path}")
        return widgetUri
    }

    /**
     * Adds a {@link WidgetView} when called from an intent --- Note that a new WidgetView is added
     * even if one is already being displayed.
     */
    private fun addWidgetView(widgetId: String) {
        Log.i(TAG, "Adding WidgetView ${widgetId}")
        val widget = WidgetView(widgetId, this)
        windowManager.addView(widget, widget.widgetLayoutParams)
        widgetViews.add(widget)
    }

    private fun saveWidgetPayload(widgetUri: Uri): String {
        Log.i(TAG, "Saving widget: ${widgetUri.path}")
        val widgetId = mkWidgetId()
        val widgetSandbox = mkWidgetSandbox(widgetId)
        Log.i(TAG, "Widget ${widgetUri.path} has been assigned id $widgetId and a sandbox at $widgetSandbox")
        Log.v(TAG, "Widget URI scheme is ${widgetUri.scheme}")

        var inputStream: InputStream?= null
        when(widgetUri.scheme) {
            "content" -> inputStream = contentResolver.openAssetFileDescriptor(widgetUri,"r")!!.createInputStream()
            "file" -> {
                if (widgetUri.pathSegments.first() == "android_asset") {
                    inputStream = assets.open(widgetUri.lastPathSegment!!)
                }
                else {
                    inputStream = FileInputStream(widgetUri.path!!)
                }
            }
        }
        unzipWidgetTo(widgetSandbox, inputStream!!)
        return widgetId
    }

    private fun mkWidgetId(): String {
        // A fresh UUID per payload means sending the same zip twice yields two separate sandboxes
        // and two views.
        return UUID.randomUUID().toString()
    }

    /**
     * Prepares the directories in which the widget will be unzipped and run.
     */
    private fun mkWidgetSandbox(widgetId: String): String {
        // WidgetView rebuilds this same path, the DIRECTORY_WIDGET external files dir plus the id,
        // both to load index.html and to delete the sandbox, so the three must stay in step.
        val widgetSandbox = "${getExternalFilesDir(DIRECTORY_WIDGET)!!.path}/$widgetId"
        File(widgetSandbox).mkdirs()
        return widgetSandbox
    }

    /**
     * Unzips a widget to specified directory.
     */
    private fun unzipWidgetTo(widgetSandbox: String, widgetStream: InputStream) {
        val zin = ZipInputStream(widgetStream)
        zin.use {
            // The trailing separator stops sibling directories from passing the prefix test: with
            // sandbox /x/abc, the entry "../abc2/f" resolves to /x/abc2/f, which starts with
            // "/x/abc" but not "/x/abc/".
            val sandboxRoot = File(widgetSandbox).canonicalPath + File.separator
            var entry = zin.nextEntry
            while (entry != null) {
                val fname = widgetSandbox + "/" + entry.name
                Log.i(TAG, "Unpacking widget to $fname")
                val f = File(fname)
                // Skip entries that would land outside the sandbox.
                if (!f.canonicalPath.startsWith(sandboxRoot)) {
                    // closeEntry discards the skipped entry's unread data before moving on.
                    zin.closeEntry()
                    entry = zin.nextEntry
                    continue
                }
                when(entry.isDirectory) {
                    true -> {
                        f.mkdirs()
                        zin.closeEntry()
                        entry = zin.nextEntry
                    }
                    else -> {
                        // Zips may hold no entries for the folders of their files.
                        f.parentFile!!.mkdirs()
                        val os = FileOutputStream(fname)
                        BufferedOutputStream(os).use { bos ->
                            val buffer = ByteArray(1024)
                            // read returns -1 at the end of the current entry, which ends the copy
                            // loop.
                            var c = zin.read(buffer)

                            // Write the file.
                            while (c > 0) {
                                bos.write(buffer, 0, c)
                                c = zin.read(buffer)
                            }
                        }
                        os.close()

                        zin.closeEntry()
                        entry = zin.nextEntry
                        Log.i(TAG, "Unpacked $fname has completed.")
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients can only start this service, not bind to it.
        return null
    }

    override fun onDestroy() {
        Log.d(TAG,"onDestroy()")
        // Views are removed from their windows before the service itself finishes destroying.
        destroyWidgetViews()
        super.onDestroy()
    }

    fun destroyWidgetViews() {
        Log.d(TAG, "Destroying widget views.")
        // The list is copied first because each onRemove removes itself from widgetViews, and
        // removing while iterating the live list would throw ConcurrentModificationException.
        widgetViews.toList().forEach { it.onRemove() }
    }

    fun unfocusWidget() {
        for (w in widgetViews) {
            // Each view swaps in not-focusable layout params while keeping its position and size.
            w.unfocus()
        }
    }
}
