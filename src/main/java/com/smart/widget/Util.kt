/*
 * Builds and sends the "load" request that tells a widget service, in this package or another,
 * which widget archive to open. sendWidget grants the target package read access to the URI. The
 * URI travels in the "widgetUri" extra with EXTRA_TITLE "load", and the service is started in the
 * foreground on Android O and later.
 */
package com.smart.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

val WIDGET_SERVICE_CLASS = "com.smart.widget.WidgetService"

fun sendWidget(
    context: Context,
    TAG: String,
    toPackage: String = "com.smart.widget.manager",
    widgetPath: String = "file:///android_asset/widget.zip"
) {
    Log.i(
        TAG,
        "sendWidget(context, tag=${TAG}, toPackage=${toPackage}, widgetPath=${widgetPath})"
    )
    Log.i(TAG, "Current package: ${context.packageName}")
    val widgetUri = Uri.parse(widgetPath)
    Log.i(TAG, "widgetUri=${widgetUri.path}")
    context.grantUriPermission(
        toPackage,
        widgetUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    Log.i(TAG, "granting uri permissions to ${toPackage}")


    val intent = Intent(context, WidgetService::class.java)
    intent.action = Intent.ACTION_SEND
    intent.type = "text/uri-list"
    intent.putExtra(Intent.EXTRA_TITLE, "load")
    intent.putExtra("widgetUri", widgetUri)
    // Replaces the component from the constructor, so the request goes to WIDGET_SERVICE_CLASS
    // inside toPackage rather than this app's class.
    intent.setClassName(toPackage, WIDGET_SERVICE_CLASS)
    // From Android O, startForegroundService is used to start the service. A service started this
    // way must call startForeground soon after it starts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Log.i(TAG, "Build Version is greater than O")
        Log.i(TAG, "startForegroundService is running...")
        context.startForegroundService(intent)
        Log.i(TAG, "...startForegroundService has finished.")
    } else {
        Log.i(TAG, "Build Version is less than O")
        Log.i(TAG, "startService is running...")
        context.startService(intent)
        Log.i(TAG, "...startService has finished.")
    }

}
