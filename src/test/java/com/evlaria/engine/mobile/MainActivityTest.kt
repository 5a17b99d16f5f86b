package com.evlaria.engine.mobile

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import java.io.File
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {
    private fun begin(id: String, size: Int): String {
        post("""{"id":"$id","op":"save.begin","name":"a.txt","size":$size}""")
        pick(File.createTempFile("save", ".txt"))
        return reply(id).getString("transferId")
    }

    @Test
    fun startLoadsTheDefaultRelayPage() {
        assertEquals(BuildConfig.DEFAULT_RELAY_URL, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun relaySettingRefusesBadAddressesAndKeepsGoodOnes() {
        setRelay("http://relay.example/app")
        assertEquals("中继地址必须以 https:// 开头", ShadowToast.getTextOfLatestToast())
        assertEquals(BuildConfig.DEFAULT_RELAY_URL, web.lastLoadedUrl)
        setRelay(" https://Relay.example:8443/app ")
        assertEquals("https://relay.example:8443/app/", web.lastLoadedUrl)
        restart()
        assertEquals("https://relay.example:8443/app/", web.lastLoadedUrl)
    }

    @Test
    fun bundledFilesAnswerOnlyForTheRelay() {
        val client = web.webViewClient
        fun intercept(url: String) = client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val page = intercept(BuildConfig.DEFAULT_RELAY_URL)!!
        assertEquals("text/html", page.mimeType)
        assertEquals("<!doctype html><title>bundled</title>\n", page.data.readBytes().decodeToString())
        assertNull(intercept(BuildConfig.DEFAULT_RELAY_URL + "static/app.js"))
        assertNull(intercept("https://other.example/relay/"))
    }

    @Test
    fun savesAFileFromThePage() {
        post("""{"id":"b","op":"save.begin","name":"re/port.pdf","mimeType":"application/pdf","size":5}""")
        val file = File.createTempFile("saved", ".pdf")
        val picker = pick(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)
        assertEquals("re_port.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        val transfer = reply("b").getString("transferId")
        post("""{"id":"c1","op":"save.chunk","transferId":"$transfer","data":"aGVs"}""")
        assertTrue(reply("c1").getBoolean("ok"))
        post("""{"id":"c2","op":"save.chunk","transferId":"$transfer","data":"bG8="}""")
        assertTrue(reply("c2").getBoolean("ok"))
        post("""{"id":"e","op":"save.end","transferId":"$transfer"}""")
        assertEquals("re_port.pdf", reply("e").getString("name"))
        assertEquals("re_port.pdf", ShadowToast.getTextOfLatestToast())
        assertEquals("hello", file.readText())
    }

    @Test
    fun saveErrorPaths() {
        val short = begin("b1", 10)
        post("""{"id":"c1","op":"save.chunk","transferId":"$short","data":"aGVsbG8="}""")
        reply("c1")
        post("""{"id":"e1","op":"save.end","transferId":"$short"}""")
        assertEquals("IO_ERROR", reply("e1").getString("code"))

        val aborted = begin("b2", 5)
        post("""{"id":"a2","op":"save.abort","transferId":"$aborted"}""")
        assertTrue(reply("a2").getBoolean("ok"))
        post("""{"id":"c2","op":"save.chunk","transferId":"$aborted","data":"aGVsbG8="}""")
        assertEquals("INVALID_REQUEST", reply("c2").getString("code"))

        post("""{"id":"b3","op":"save.begin","name":"x"}""")
        post("""{"id":"b3","op":"save.begin","name":"y"}""")
        assertEquals("BUSY", reply("b3").getString("code"))
    }

    @Test
    fun downloadsARelayFileThroughSameOriginRedirects() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.enqueue(MockResponse.Builder().code(302).addHeader("Location", "/relay/files/b").build())
        server.enqueue(MockResponse.Builder().body("relay data").build())
        server.start()
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        try {
            val relay = "https://localhost:${server.port}/relay/"
            setRelay(relay)
            web.downloadListener.onDownloadStart("${relay}files/a", "agent", "attachment; filename=\"data.bin\"", "application/octet-stream", 10)
            val file = File.createTempFile("download", ".bin")
            assertEquals("data.bin", pick(file).getStringExtra(Intent.EXTRA_TITLE))
            settle { ShadowToast.getTextOfLatestToast() == "data.bin" }
            assertEquals("relay data", file.readText())
            assertEquals("/relay/files/a", server.takeRequest().target)
            assertEquals("agent", server.takeRequest().headers["User-Agent"])

            web.downloadListener.onDownloadStart("https://other.example/relay/files/a", "agent", null, "text/plain", 1)
            assertNull(shadowOf(activity).nextStartedActivityForResult)
            assertNotNull(ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowToast.getTextOfLatestToast() == "data.bin")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            server.close()
        }
    }

    @Test
    fun navigationDropsAPendingSave() {
        post("""{"id":"b","op":"save.begin","name":"a.txt"}""")
        web.webViewClient.onPageStarted(webView, BuildConfig.DEFAULT_RELAY_URL, null)
        pick(File.createTempFile("dropped", ".txt"))
        settle { true }
        assertNull(web.lastEvaluatedJavascript)
        post("""{"id":"b2","op":"save.begin","name":"a.txt"}""")
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
