package com.evlaria.engine.mobile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import java.io.File
import java.security.Security
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.DeviceKeyStore

/** Drives MainActivity as Android and its page would: the WebView shadow stands in for the page. */
abstract class AppHarness {
    init {
        // The tests play the device, whose key store they install
        Security.addProvider(DeviceKeyStore())
    }

    protected var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    protected val activity: MainActivity get() = controller.get()
    protected val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    protected val web get() = shadowOf(webView)

    protected fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    protected fun setRelay(url: String) {
        shadowOf(activity).clickMenuItem(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { true }
    }

    protected fun post(message: String) {
        val bridge = web.getJavascriptInterface("EngineNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    }

    /** Waits for the io thread and runs what it posted to the main thread. */
    protected fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
        throw AssertionError("timed out")
    }

    private fun lastReply(): JSONObject? = web.lastEvaluatedJavascript?.let {
        assertTrue(it, it.startsWith("onEngineNativeMessage(") && it.endsWith(")"))
        JSONObject(JSONArray("[" + it.removePrefix("onEngineNativeMessage(").removeSuffix(")") + "]").getString(0))
    }

    protected fun reply(id: String): JSONObject {
        settle { lastReply()?.optString("id") == id }
        return lastReply()!!
    }

    protected fun pick(file: File): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return started.intent
    }
}
