package com.evlaria.engine.mobile

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** The start example: Robolectric plays Android and launches the app as its launcher would. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("Relay page loaded: " + shadowOf(webView).lastLoadedUrl)
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        println("Menu: " + menu.getItem(0).title)
    }
}
