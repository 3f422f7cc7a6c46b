/*
 * Prints the app's screens in the order they open. start() builds the first screen and prints its
 * shown texts, gathered by texts(). It then lets SHOW_MILLIS of main-looper time pass and builds
 * whatever screen was started meanwhile, and repeats until a screen starts nothing. The server it
 * starts holds no accounts, so it answers any login as an unknown account.
 */
package com.zenrimex.cloud.room

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import accountservice.AccountServer
import com.zenrimex.cloud.juphooncommon.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command, not a test: starts the account stand-in, points the app at it,
 * launches the app as Android does and prints each screen's visible texts, following the screens
 * it opens until one waits for the user.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Walks the view tree depth first and skips views that are not shown. A TextView gives its
     * text, or its hint in brackets when the text is empty, or nothing when both are empty; an
     * empty field hinted "Room" prints as "[Room]".
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = AccountServer(CONST_SECRET_KEY)
        System.setProperty("juphooncommon.address", server.address())
        var activity: Activity = Robolectric.buildActivity(StartSplashActivity::class.java).setup().get()
        while (true) {
            println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")
            // A screen that starts the next one after a delay of up to SHOW_MILLIS has done so by
            // the check below.
            ShadowLooper.idleMainLooper(SplashActivity.SHOW_MILLIS, TimeUnit.MILLISECONDS)
            // The loop ends at the first screen that starts nothing within that time.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.resolveActivity(activity.packageManager).className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("== ${activity.javaClass.simpleName} waits for the user")
        server.stop()
    }
}
