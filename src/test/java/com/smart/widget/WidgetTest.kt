/*
 * Checks widget behaviour end to end under Robolectric. Each test starts an overlay activity or
 * calls sendWidget, replays the queued service intents through deliverServices, and then inspects
 * what resulted. It checks the WidgetView windows, their WindowManager.LayoutParams, the files
 * unpacked under the widget directory and the JavaScript bridge registered as android. Some work
 * is posted to the main looper, so tests call idle before reading results that depend on it. The
 * overlay permission is granted before every test and revoked only where the permission flow
 * itself is checked.
 */
package com.smart.widget

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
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
    /**
     * Widgets are unpacked here, each into a subfolder named by its widgetId; the !! fails the
     * test at once if there is no external files dir.
     */
    private val dcim get() = app.getExternalFilesDir(DIRECTORY_WIDGET)!!

    @Before
    fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    /**
     * single() fails the test unless the launch produced exactly one widget window.
     */
    private fun launchWidget(activity: Class<out OverlayActivity> = StandaloneWidget::class.java): WidgetView {
        Robolectric.buildActivity(activity).setup()
        deliverServices()
        return widgetViews().single()
    }

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    /**
     * Fetches the object the widget registered under the JavaScript name android, cast so its
     * methods can be called directly.
     */
    private fun js(widget: WidgetView) =
        Shadow.extract<ShadowWebView>(widget).getJavascriptInterface("android") as WidgetJsInterface

    /**
     * Runs every task queued on the main looper, such as the resize that onResize posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a one-pointer event with zero times and meta state and sends it through the widget's
     * own touch handling.
     */
    private fun touch(widget: WidgetView, action: Int, x: Float, y: Float) =
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Down at the origin, then a move to (x, y), laid out and moved again as a finger goes on. */
    private fun drag(widget: WidgetView, x: Float, y: Float) {
        touch(widget, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(widget, MotionEvent.ACTION_MOVE, x, y)
        // Running posted work between the two moves means the second move acts on the window after
        // that work.
        idle()
        touch(widget, MotionEvent.ACTION_MOVE, x, y)
    }

    @Test
    fun managerStartsForegroundServiceAndFinishes() {
        val activity = Robolectric.buildActivity(WidgetManager::class.java).setup().get()
        assertTrue(activity.isFinishing)
        // peek leaves the intent queued, so deliverServices below still hands it to the service.
        assertEquals(WidgetService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        val service = deliverServices().get()
        // The service must run in the foreground with id 1 on channel my_channel_01, and that
        // channel must also be registered with NotificationManager.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("my_channel_01", shadowOf(service).lastForegroundNotification.channelId)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(notifications.getNotificationChannel("my_channel_01") != null)
        // A sticky restart after the process was killed brings no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    }

    @Test
    fun overlayPermissionIsAskedThenRunsOrFinishes() {
        // Revoked before building, so both onCreate calls open the permission screen and start no
        // service.
        ShadowSettings.setCanDrawOverlays(false)
        val granted = Robolectric.buildActivity(StandaloneWidget::class.java).setup()
        val refused = Robolectric.buildActivity(NoFocusWidget::class.java).setup()
        // Both activities queued an ask and only the first is read; the URI carries the
        // application id com.smart.widget.manager, not the Kotlin package.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals(Uri.parse("package:com.smart.widget.manager"), ask.data)
        assertNull(shadowOf(app).nextStartedService)

        // pause, stop and restart stand in for coming back from the settings screen; with the
        // permission still off, onRestart finishes the activity.
        refused.pause().stop().restart()
        assertTrue(refused.get().isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission now on, onRestart runs the overlay, which also finishes the activity
        // and queues exactly one widget start.
        granted.pause().stop().restart()
        assertTrue(granted.get().isFinishing)
        deliverServices()
        assertEquals(1, widgetViews().size)
    }

    @Test
    fun standaloneWidgetIsUnzippedAndShown() {
        val widget = launchWidget()
        // The WebView must load index.html by file URL from the widget's own folder.
        val sandbox = File(dcim, widget.widgetId)
        assertTrue(File(sandbox, "index.html").isFile)
        assertEquals("file://${sandbox.path}/index.html", loadedUrl(widget))
        // The only ImageView window is the remove target, hidden until a drag begins.
        val removeTarget = windows().filterIsInstance<ImageView>().single()
        assertEquals(View.GONE, removeTarget.visibility)
    }

    @Test
    fun noFocusWidgetWindowIsNotFocusable() {
        val widget = launchWidget(NoFocusWidget::class.java)
        // A nonzero masked value means the window was added with FLAG_NOT_FOCUSABLE.
        assertNotEquals(0, params(widget).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        drag(widget, 30f, 400f)
        // Unfocusing after a drag must keep the dragged position of 30, 400.
        widget.widgetService.unfocusWidget()
        assertEquals(30, params(widget).x)
        assertEquals(400, params(widget).y)
    }

    @Test
    fun managedWidgetOpensManagerAndIsReadThroughProvider() {
        Robolectric.buildActivity(ManagedWidget::class.java).setup()
        // A managed widget first starts WidgetManager and then asks the service to load the zip
        // through the provider URI.
        assertEquals(WidgetManager::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val load = shadowOf(app).peekNextStartedService()
        assertEquals(Uri.parse("content://com.smart.widget.manager/widget.zip"), load.getParcelableExtra("widgetUri", Uri::class.java))
        deliverServices()
        val widget = widgetViews().single()
        assertTrue(File(dcim, "${widget.widgetId}/index.html").isFile)

        val manager = ComponentName(app, WidgetManager::class.java)
        // Once the manager component is disabled, a fresh ManagedWidget must finish instead of
        // loading.
        app.packageManager.setComponentEnabledSetting(manager, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertTrue(Robolectric.buildActivity(ManagedWidget::class.java).setup().get().isFinishing)
    }

    @Test
    fun assetsProviderServesCachedCopyAndRefusesEscape() {
        val resolver = app.contentResolver
        // The provider serves the asset through a copy in cacheDir, checked byte for byte against
        // the asset itself.
        val copy = resolver.openAssetFileDescriptor(Uri.parse("content://com.smart.widget.manager/widget.zip"), "r")!!
        val expected = app.assets.open("widget.zip").readBytes()
        assertTrue(expected.contentEquals(copy.createInputStream().readBytes()))
        assertTrue(File(app.cacheDir, "widget.zip").isFile)
        // A path whose .. would leave cacheDir must fail with FileNotFoundException and create
        // nothing beside it.
        assertThrows(FileNotFoundException::class.java) {
            resolver.openAssetFileDescriptor(Uri.parse("content://com.smart.widget.manager/../escaped/x"), "r")
        }
        assertFalse(File(app.cacheDir.parentFile, "escaped").exists())
    }

    @Test
    fun widgetFromFilePathKeepsFoldersAndStaysInItsSandbox() {
        val zip = File(app.filesDir, "w.zip")
        // The zip holds a directory entry, nested files and an entry that climbs out of the
        // target; each file's content is its own name, so reads can be checked against their
        // paths.
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("js/", "js/main.js", "css/main.css", "index.html", "../escaped.txt")) {
                out.putNextEntry(ZipEntry(name))
                // Directory entries carry no bytes.
                if (!name.endsWith("/")) out.write(name.toByteArray())
            }
        }
        // The same zip is sent twice, and each copy must get its own widgetId and folder.
        sendWidget(app, "test", app.packageName, "file://${zip.path}")
        sendWidget(app, "test", app.packageName, "file://${zip.path}")
        deliverServices()
        val (first, second) = widgetViews()
        assertNotEquals(first.widgetId, second.widgetId)
        for (widget in listOf(first, second)) {
            assertEquals("js/main.js", File(dcim, "${widget.widgetId}/js/main.js").readText())
            assertEquals("css/main.css", File(dcim, "${widget.widgetId}/css/main.css").readText())
            assertTrue(File(dcim, "${widget.widgetId}/index.html").isFile)
        }
        // The ../escaped.txt entry must not land beside the widget folders.
        assertFalse(File(dcim, "escaped.txt").exists())
    }

    @Test
    fun dragMovesWindowAndShowsRemoveTargetUntilRelease() {
        val widget = launchWidget()
        val removeTarget = windows().filterIsInstance<ImageView>().single()
        // The window follows the finger to 30, 400, and the remove target shows while the drag
        // lasts.
        drag(widget, 30f, 400f)
        assertEquals(30, params(widget).x)
        assertEquals(400, params(widget).y)
        assertEquals(View.VISIBLE, removeTarget.visibility)
        // Releasing away from the target hides it again and keeps the widget.
        touch(widget, MotionEvent.ACTION_UP, 30f, 400f)
        assertEquals(View.GONE, removeTarget.visibility)
        assertEquals(listOf(widget), widgetViews())
    }

    @Test
    fun pinchScalesWindowUpToFiveTimes() {
        val widget = launchWidget()
        // Pointer ids are 0 and 1; pinch puts pointer 0 at x = 0 and pointer 1 at x = span, so
        // span is the distance between the fingers.
        val ids = arrayOf(0, 1).map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        fun pinch(action: Int, span: Float, pointers: Int = 2) {
            val coords = arrayOf(0f, span).map { MotionEvent.PointerCoords().apply { x = it } }.toTypedArray()
            widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        pinch(MotionEvent.ACTION_DOWN, 0f, 1)
        // The action carries pointer index 1 in its index bits, marking the second finger as the
        // one going down.
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        pinch(MotionEvent.ACTION_MOVE, 200f)
        pinch(MotionEvent.ACTION_MOVE, 300f)
        assertEquals(450, params(widget).width)
        // A span of 3000 is far past the limit in the test's name, so the height is expected to
        // stop at 1500.
        pinch(MotionEvent.ACTION_MOVE, 3000f)
        assertEquals(1500, params(widget).height)
    }

    @Test
    fun widgetDroppedOnRemoveTargetIsGoneAndServiceDestroysTheRest() {
        sendWidget(app, "test", app.packageName)
        sendWidget(app, "test", app.packageName)
        val service = deliverServices()
        // Both windows come from the two sendWidget calls, in start order.
        val (dropped, kept) = widgetViews()
        // A drag over the target that is cancelled leaves a later tap harmless.
        drag(kept, 0f, 50f)
        touch(kept, MotionEvent.ACTION_CANCEL, 0f, 50f)
        touch(kept, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(kept, MotionEvent.ACTION_UP, 0f, 0f)
        // A drop at 0, 50 lands on the remove target; idle lets any posted removal finish before
        // the checks.
        drag(dropped, 0f, 50f)
        touch(dropped, MotionEvent.ACTION_UP, 0f, 50f)
        idle()
        assertEquals(listOf(kept), widgetViews())
        // The remove target window stays while another widget is still shown.
        assertEquals(1, windows().filterIsInstance<ImageView>().size)
        assertFalse(File(dcim, dropped.widgetId).exists())

        // Destroying the service must remove every remaining window, remove target included, and
        // delete the kept widget's folder.
        service.destroy()
        assertEquals(listOf<View>(), windows())
        assertFalse(File(dcim, kept.widgetId).exists())
    }

    @Test
    fun readFileGivesBase64OfSandboxFilesOnly() {
        val widget = launchWidget()
        val html = File(dcim, "${widget.widgetId}/index.html").readBytes()
        // DEFAULT Base64 wraps lines, so the expected text is encoded the same way.
        assertEquals(Base64.encodeToString(html, Base64.DEFAULT), js(widget).readFile("index.html"))
        File(dcim, "outside.txt").writeText("outside")
        // A path leading out of the widget's folder is refused even though the file exists.
        assertThrows(FileNotFoundException::class.java) { js(widget).readFile("../outside.txt") }
    }

    @Test
    fun onResizeResizesOnMainThreadAndIgnoresEmptySizes() {
        val widget = launchWidget()
        js(widget).onResize(200, 100)
        // onResize changes nothing until the main looper runs: width is still 300 before idle,
        // then 200 by 100 after it.
        assertEquals(300, params(widget).width)
        idle()
        assertEquals(200, params(widget).width)
        assertEquals(100, params(widget).height)
        // A zero width makes the whole call be ignored, so the height stays 100, not 50.
        js(widget).onResize(0, 50)
        idle()
        assertEquals(100, params(widget).height)
    }

    @Test
    fun localeCodeAndViewSize() {
        val widget = launchWidget()
        RuntimeEnvironment.setQualifiers("en-rUS")
        // Language and country are joined with no separator; with the numeric region 419 only es
        // remains.
        assertEquals("enUS", js(widget).getLocaleCode())
        RuntimeEnvironment.setQualifiers("b+es+419")
        assertEquals("es", js(widget).getLocaleCode())
        // Robolectric's WebView provider takes no frame, so a widget stays 0 pixels wide and high.
        assertEquals("0px", js(widget).getViewWidth())
        assertEquals("0px", js(widget).getViewHeight())
    }
}
