package com.evlaria.engine.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu

/** The start example: Robolectric plays Android, and launches the app as its launcher would. */
@RunWith(RobolectricTestRunner::class)
class StartExample : AppHarness() {
    @Test
    fun start() {
        println("Relay page loaded: " + web.lastLoadedUrl)
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        println("Menu: " + menu.getItem(0).title)
    }
}
