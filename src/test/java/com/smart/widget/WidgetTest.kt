package com.smart.widget

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val dcim get() = app.getExternalFilesDir(DIRECTORY_WIDGET)!!

    @Before
    fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    private fun standaloneWidget(): WidgetView {
        Robolectric.buildActivity(StandaloneWidget::class.java).setup()
        deliverServices()
        return widgetViews().single()
    }

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    private fun js(widget: WidgetView) =
        Shadow.extract<ShadowWebView>(widget).getJavascriptInterface("android") as WidgetJsInterface

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun touch(widget: WidgetView, action: Int, x: Float, y: Float) =
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Down at the origin, then a move to (x, y), laid out and moved again as a finger goes on. */
    private fun drag(widget: WidgetView, x: Float, y: Float) {
        touch(widget, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(widget, MotionEvent.ACTION_MOVE, x, y)
        idle()
        touch(widget, MotionEvent.ACTION_MOVE, x, y)
    }

    @Test
    fun standaloneWidgetIsUnzippedAndShown() {
        val widget = standaloneWidget()
        val sandbox = File(dcim, widget.widgetId)
        assertTrue(File(sandbox, "index.html").isFile)
        assertEquals("file://${sandbox.path}/index.html", loadedUrl(widget))
        val removeTarget = windows().filterIsInstance<ImageView>().single()
        assertEquals(View.GONE, removeTarget.visibility)
    }

    @Test
    fun noFocusWidgetWindowIsNotFocusable() {
        Robolectric.buildActivity(NoFocusWidget::class.java).setup()
        deliverServices()
        val widget = widgetViews().single()
        assertNotEquals(0, params(widget).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    @Test
    fun widgetDroppedOnRemoveTargetIsGoneAndServiceDestroysTheRest() {
        sendWidget(app, "test", app.packageName)
        sendWidget(app, "test", app.packageName)
        val service = deliverServices()
        val (dropped, kept) = widgetViews()
        drag(dropped, 0f, 50f)
        touch(dropped, MotionEvent.ACTION_UP, 0f, 50f)
        idle()
        assertEquals(listOf(kept), widgetViews())
        assertEquals(1, windows().filterIsInstance<ImageView>().size)
        assertFalse(File(dcim, dropped.widgetId).exists())

        service.destroy()
        assertEquals(listOf<View>(), windows())
        assertFalse(File(dcim, kept.widgetId).exists())
    }
}
