/*
 * Shows one unzipped widget as a draggable, pinch-scalable WebView in its own overlay window. The
 * constructor adds a hidden remove-target window, configures the WebView, exposes
 * WidgetJsInterface as "android" and loads index.html from the sandbox named after widgetId.
 * onTouchEvent moves the window while dragging and shows the target; releasing within the target's
 * circle calls onRemove. That call removes both windows, drops the view from the service's
 * widgetViews, destroys the WebView and deletes the sandbox. Pinches go to ScaleListener, which
 * rescales through resize, and unfocus rebuilds the params with FLAG_NOT_FOCUSABLE.
 */
package com.smart.widget

import android.annotation.SuppressLint
import android.content.ContentValues.TAG
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

@SuppressLint("NewApi")
class WidgetView(val widgetId: String, val widgetService: WidgetService):
        WebView(widgetService) {
    companion object {
        // Uses different window manager flags for different Android SDKs.
        private val overlayFlag =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE

        /**
         * Returns true if rect intersects the circle with center center and radius radius
         */
        private fun isRectInCircle(rect: Rect, center: Point, radius: Double) : Boolean {
            // Clamps the circle centre into the rectangle to find its closest point. Example: rect
            // (0,0,100,50) and centre (130,20) give closest (100,20) and distance 30, so the
            // result is true for any radius of at least 30. A centre inside the rect gives
            // distance 0 and is always true.
            var closestX =  if (center.x < rect.left) rect.left.toDouble() else center.x.toDouble()
            var closestY =  if (center.y < rect.top) rect.top.toDouble() else center.y.toDouble()

            closestX =  if (center.x > rect.right) rect.right.toDouble() else closestX
            closestY =  if (center.y > rect.bottom) rect.bottom.toDouble() else closestY

            val distance = sqrt(Math.pow(center.x - closestX, 2.0) + Math.pow(center.y - closestY, 2.0))


            return distance <= radius
        }
    }

    /**
     * Holds local position data that is used to implement drag and drop capability
     */
    private var initialX: Int = 0
    private var initialY: Int = 0
    /**
     * Raw screen coordinates of the press; each move offsets the window by the finger's total
     * travel from here, not from the previous move.
     */
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f

    /**
     * Recomputed on every single-finger move, read on ACTION_UP and cleared on ACTION_CANCEL.
     */
    private var isOverRemoveView = false

    /**
     * Reused buffers that getLocationOnScreen fills in place with [x, y].
     */
    private var widgetViewLocation = intArrayOf(0, 0)
    private var removeViewLocation = intArrayOf(0, 0)

    /**
     * The service passes this object to addView. Moves and resizes mutate it in place and push it
     * with updateViewLayout. Because focusFlag is declared below, it still holds the JVM default 0
     * when this runs, which matches its own initial value.
     */
    var widgetLayoutParams = mkWidgetLayoutParams(300, 300)

    // focused
    var focusFlag = 0x00000000

    /**
     * Multiplies baseWidth and baseHeight to give the window size, and stays within 0.1 to 5.0.
     */
    private var scaleFactor = 1.0
    /**
     * Unscaled size set by resize; the window is always base × scaleFactor after a resize.
     */
    private var baseWidth = 300
    private var baseHeight = 300

    val widgetContext : Context
    private val removeView: View
    private lateinit var scaleGestureDetector : ScaleGestureDetector
    private var touchSlop: Int = 0


    init {
        Log.d(TAG, "Running widget $widgetId")
        widgetContext = widgetService
        // Inflating with a null parent drops the layout root's own layout params, so only the
        // window params below apply.
        removeView = LayoutInflater.from(context).inflate(R.layout.overlay_remove_view, null)
        removeView.visibility = View.GONE
        // The remove target is its own window, added once here and kept hidden except during a
        // press.
        getWindowManager().addView(removeView, mkWidgetRemoverLayoutParams())

        // Configure the touchSlop.
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop

        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowContentAccess = true
        settings.javaScriptEnabled = true
        settings.defaultTextEncodingName = "utf-8"

        // Disable Safe Browsing
        if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            settings.safeBrowsingEnabled = false
        }

        // Disable zoom controls
        settings.setSupportZoom(false)

        // Support Local and Online Content
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()

        // Enable Remote Debugging when building in debug mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Web contents debugging is switched on only when the app's FLAG_DEBUGGABLE bit is
            // set.
            if (0 != widgetContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        // Setup aesthetic details
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        setScrollContainer(true)
        setBackgroundColor(Color.TRANSPARENT)

        // Add communication channel
        this.addJavascriptInterface(WidgetJsInterface(this, widgetContext), "android")

        // Setup resizer
        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())

        // Run the widget
        val widgetSandbox = File(context.getExternalFilesDir(DIRECTORY_WIDGET), widgetId)
        val entryPoint = File(widgetSandbox, "index.html")
        Log.d(TAG, "Loading widget $widgetId with base url file://${widgetSandbox.path}")
        this.loadUrl("file://${entryPoint.path}")
    }

    private fun getWindowManager(): WindowManager {
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    }
    /**
     * This function resizes the widget while containing all displayed elements
     */
    fun resize(newWidth: Int, newHeight: Int) {
        // Non-positive sizes are ignored. Example: base 300 with scaleFactor 1.5 gives a 450×450
        // window and an initial web scale of 150 percent, so content grows with the window.
        if (newWidth > 0 && newHeight > 0) {
            Log.d(TAG, "WidgetView resize to ($newWidth, $newHeight) from ($baseWidth, $baseHeight)")
            baseWidth = newWidth
            baseHeight = newHeight
            widgetLayoutParams.width = (baseWidth * scaleFactor).toInt()
            widgetLayoutParams.height = (baseHeight * scaleFactor).toInt()
            getWindowManager().updateViewLayout(this, widgetLayoutParams)
            this.setInitialScale(toPercent(scaleFactor).toInt())
        } else {
            Log.w(TAG, "INVALID RESIZE IGNORED: w=$newWidth, h=$newHeight")
        }
    }

    /**
     * Cleans up any resources.
     */
    fun onRemove() {
        Log.d(TAG, "onRemove $widgetId")
        // The removal from widgetViews here is why WidgetService.destroyWidgetViews iterates a
        // copy; the sandbox is deleted last and its result is only logged.
        getWindowManager().removeView(removeView)
        getWindowManager().removeView(this)
        widgetService.widgetViews.remove(this)
        this.removeAllViews()
        this.destroy()
        deleteWidgetSandbox()
    }

    override fun onDetachedFromWindow() {
        Log.d(TAG, "onDetatchedFromWindow")
        super.onDetachedFromWindow()
    }
    /**
     * Deletes the files associated with a widget after it is removed
     */
    private fun deleteWidgetSandbox() {
        val widgetSandbox = "${context.getExternalFilesDir(DIRECTORY_WIDGET)!!.path}/$widgetId"
        Log.d(TAG, "Deleting $widgetSandbox")
        when(File(widgetSandbox).deleteRecursively()) {
            true -> Log.d(TAG, "Successfully deleted $widgetSandbox")
            false -> Log.d(TAG, "Failed to delete $widgetSandbox")
        }
    }

    /**
     * Makes the widget view respond to being dragged (position and scale)
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The scale detector sees every event, including the multi-finger moves that return early
        // below.
        scaleGestureDetector.onTouchEvent(event)
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                super.onTouchEvent(event)
                // Window position and raw touch point are recorded together so a move can add the
                // finger's travel to the starting position.
                initialX = widgetLayoutParams.x
                initialY = widgetLayoutParams.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                removeView.visibility = View.VISIBLE
                return true
            }
            //while still pressing
            MotionEvent.ACTION_MOVE -> {
                // A second finger means a pinch, which the scale detector has already handled, so
                // the window is not moved.
                if (event.pointerCount > 1) {
                    // move is coming from resize so pass to ScaleListener
                    return false
                }
                // Example: press at raw (500,800) with window x=0, y=0; the finger at (560,780)
                // moves the window to x=60, y=-20, measured from its centred position.
                val deltaX = (event.rawX - initialTouchX).toInt()
                val deltaY = (event.rawY - initialTouchY).toInt()
                widgetLayoutParams.x = initialX + deltaX
                widgetLayoutParams.y = initialY + deltaY
                getWindowManager().updateViewLayout(this, widgetLayoutParams)
                this.getLocationOnScreen(widgetViewLocation)
                removeView.getLocationOnScreen(removeViewLocation)
                // The hit circle is centred on the remove view's top-left screen corner, with
                // radius equal to that view's width.
                this.isOverRemoveView = isRectInCircle(
                        Rect(widgetViewLocation[0], widgetViewLocation[1], widgetViewLocation[0] + this.width, widgetViewLocation[1] + this.height),
                        Point(removeViewLocation[0], removeViewLocation[1]),
                        removeView.width.toDouble())
                return true
            }
            MotionEvent.ACTION_UP -> {
                super.onTouchEvent(event)
                // Releasing while over the target removes this widget entirely.
                if (this.isOverRemoveView) {
                    onRemove()
                }
                this.requestFocus(View.FOCUS_DOWN)
                removeView.visibility = View.GONE
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                super.onTouchEvent(event)
                this.isOverRemoveView = false
                removeView.visibility = View.GONE
                // Cancel clears the hover state and hides the target without removing anything.
                return false
            }
            MotionEvent.ACTION_OUTSIDE -> return true
            MotionEvent.ACTION_SCROLL -> {
                super.onTouchEvent(event)
                return true
            }
            MotionEvent.ACTION_HOVER_MOVE -> return true
            MotionEvent.ACTION_HOVER_ENTER -> return true
            MotionEvent.ACTION_HOVER_EXIT -> return true
        }
        // Every other action is consumed.
        return true
    }

    fun unfocus() {
        // focusFlag persists, so every later mkWidgetLayoutParams call also builds not-focusable
        // params.
        focusFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // The new params keep the window's dragged position and scaled size.
        val oldLayoutParams = widgetLayoutParams
        // The width and height copied here are the already scaled window size, for example 450×450
        // at base 300 and scale 1.5, while the baseWidth and baseHeight fields stay unchanged.
        widgetLayoutParams = mkWidgetLayoutParams(baseWidth = oldLayoutParams.width,
                baseHeight = oldLayoutParams.height)
        widgetLayoutParams.x = oldLayoutParams.x
        widgetLayoutParams.y = oldLayoutParams.y
        // The replaced object has to be pushed to the window manager; later moves mutate this new
        // instance.
        getWindowManager().updateViewLayout(this, widgetLayoutParams)
    }

    /**
     * Builds the window layout parameters of the widget overlay.
     */
    private fun mkWidgetLayoutParams(baseWidth: Int = 100,
                                     baseHeight: Int = 100): WindowManager.LayoutParams {
        // The WRAP_CONTENT sizes are overwritten below. FLAG_NOT_TOUCH_MODAL lets touches outside
        // this window reach the windows behind it.
        val result = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  //allows view wrap its content
                WindowManager.LayoutParams.WRAP_CONTENT,  //allows view wrap its content
                overlayFlag,  // overlay window type
                focusFlag  // current focus state
                        or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT)  //allows background to be transparent
        // With centre gravity, x and y are offsets from the screen centre, which is why drags
        // start from 0,0.
        result.gravity = Gravity.CENTER
        result.width = baseWidth
        result.height = baseHeight
        return result
    }

    private fun mkWidgetRemoverLayoutParams(): WindowManager.LayoutParams {
        val result = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  //allows view wrap its content
                WindowManager.LayoutParams.WRAP_CONTENT,  //allows view wrap its content
                overlayFlag,  // overlay window type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  // makes it so while still being on top of other stuff the user can't interract with it
                        or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH //allows touches to be monitored outside the bounds of this window.
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT)  //allows background to be transparent
        // With bottom gravity, y=56 lifts the target 56 pixels above the bottom edge, centred
        // horizontally.
        result.gravity = Gravity.BOTTOM or Gravity.CENTER
        result.y = 56
        return result
    }

    /**
     * These functions handle scaling
     */

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The new factor is the product of the old one and the gesture's factor, then clamped:
            // 4.0 × 1.5 = 6.0 becomes 5.0.
            scaleFactor *= detector.scaleFactor.toDouble()
            scaleFactor = max(0.1, min(scaleFactor, 5.0))
            Log.d(TAG, "scaleFactor = $scaleFactor")
            // Passing the unchanged base size makes resize reapply only the new scale.
            resize(baseWidth, baseHeight)
            return true
        }
    }


    /**
     * converts scale to percent
     */
    private fun toPercent(scale: Double): Double {
        // 1.0 becomes 100, the percent unit that setInitialScale takes.
        return scale * 100
    }
}
