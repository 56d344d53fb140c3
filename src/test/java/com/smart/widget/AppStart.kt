/*
 * Helpers let tests start the app end to end and inspect its windows. They fetch the application
 * from Robolectric, replay started-service intents into one WidgetService, and read the views held
 * by the shadowed window manager. A test that launches activities must grant the overlay
 * permission first, or each OverlayActivity opens the settings screen instead of running.
 */
package com.smart.widget

import android.app.Application
import android.content.Context
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app under Robolectric, the Android host here: `mvn -B -q test -Dtest=AppStart`.
 * It launches the launcher (WidgetManager) and StandaloneWidget, hands the service intents they
 * start to WidgetService (Robolectric records started services and doesn't run them) and prints
 * the URL each widget overlay loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Must come before the activities are built: without it, onCreate starts the permission
        // screen and no service intent is queued.
        ShadowSettings.setCanDrawOverlays(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(WidgetManager::class.java, launch).setup()
        Robolectric.buildActivity(StandaloneWidget::class.java).setup()
        deliverServices()
        widgetViews().forEach { println("WidgetView ${it.widgetId} loaded ${loadedUrl(it)}") }
        check(widgetViews().isNotEmpty())
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Hands every service intent the app started to one WidgetService, as Android would. */
fun deliverServices(): ServiceController<WidgetService> {
    // create() runs onCreate once, so every queued intent reaches this same service instance.
    val controller = Robolectric.buildService(WidgetService::class.java).create()
    // nextStartedService removes each intent as it is read and gives null when none remain, which
    // ends the sequence; start ids count up from 1.
    generateSequence { shadowOf(app).nextStartedService }
        .forEachIndexed { i, intent -> controller.get().onStartCommand(intent, 0, i + 1) }
    return controller
}

fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

fun widgetViews() = windows().filterIsInstance<WidgetView>()

fun loadedUrl(widget: WidgetView): String = Shadow.extract<ShadowWebView>(widget).lastLoadedUrl
