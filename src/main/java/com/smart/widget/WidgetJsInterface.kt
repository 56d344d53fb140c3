/*
 * Bridge exposed to a widget's web page, letting its script read that widget's files, request a
 * resize, and learn the locale and view size. Files come from a folder named by
 * widgetView.widgetId under the app's external DCIM files directory. Their bytes are returned
 * Base64-encoded, because the bridge passes strings.
 */
package com.smart.widget

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileNotFoundException

class WidgetJsInterface(private val widgetView: WidgetView, private val widgetContext: Context) {
    private val TAG : String = "WidgetJsInterface"

    @JavascriptInterface
    fun readFile(localPath: String): String {

        // getExternalFilesDir returns null when shared storage is unavailable, which makes this
        // line throw.
        val widgetPath = "${widgetContext.getExternalFilesDir(DIRECTORY_WIDGET)!!.path}/${widgetView.widgetId}"
        Log.d(ContentValues.TAG, "Webview is accessing $widgetPath")

        val fullPath = "$widgetPath/$localPath"
        val baseDir = File(widgetPath).canonicalFile
        val target = File(fullPath).canonicalFile
        // Comparing canonical paths refuses names like ../other/x that escape the widget folder.
        // The separator stops widget 12's folder from matching the prefix of widget 1.
        if (!target.path.startsWith(baseDir.path + File.separator)) {
            throw FileNotFoundException(localPath)
        }
        // readBytes loads the whole file into memory before encoding.
        val data = target.readBytes()
        return string2base64(data)
    }

    @JavascriptInterface
    fun onResize(newWidth: Int, newHeight: Int) {
        // JavaScript interface calls arrive off the UI thread, so the resize
        // is posted to the main looper.
        Handler(widgetContext.mainLooper).post {
            widgetView.resize(newWidth, newHeight)
        }
    }

    @JavascriptInterface
    fun getLocaleCode(): String {
        val configuration = widgetContext.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            configuration.locale
        }
        val language = locale.language
        // en_US yields "enUS". A locale with no country, or a numeric region such as es_419,
        // yields only the language, "es".
        val country = locale.country.takeIf { it.length == 2 }
        val localeCode = "$language${country ?: ""}"
        Log.d(TAG, "locale code is $locale")

        return localeCode
    }

    @JavascriptInterface
    fun getViewWidth() : String{
        // A width of 320 becomes "320px", ready to use as a CSS length.
        return widgetView.width.toString() + "px"
    }

    @JavascriptInterface
    fun getViewHeight() : String{
        return widgetView.height.toString() + "px"
    }

    private fun string2base64(data: ByteArray): String {
        // DEFAULT breaks the output into 76-character lines, so the script's decoder must accept
        // embedded newlines.
        return Base64.encodeToString(data, Base64.DEFAULT)
    }
}
