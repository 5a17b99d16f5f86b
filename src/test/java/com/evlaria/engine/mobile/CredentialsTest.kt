package com.evlaria.engine.mobile

import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialsTest : AppHarness() {
    private val records get() = activity.getSharedPreferences("relay_credentials", 0)

    private fun call(id: String, op: String, extra: String = ""): org.json.JSONObject {
        post("""{"id":"$id","op":"$op"$extra}""")
        return reply(id)
    }

    private fun save(id: String, username: String) = call(id, "credentials.save", ""","username":"$username","password":" s3cret """")

    @Test
    fun remembersThePairEncryptedAcrossRestartsUntilCleared() {
        assertTrue(save("s", " alice ").getBoolean("ok"))
        val stored = records.all.entries.single()
        assertTrue(stored.key.matches(Regex("[0-9a-f]{64}")))
        listOf("s3cret", "relay-host", "alice").forEach { assertFalse(it, (stored.value as String).contains(it)) }
        restart()
        val loaded = call("l", "credentials.load")
        assertEquals("alice", loaded.getString("username"))
        assertEquals(" s3cret ", loaded.getString("password"))
        assertTrue(call("c", "credentials.clear").getBoolean("ok"))
        assertFalse(call("l2", "credentials.load").has("username"))
    }

    @Test
    fun aTamperedRecordLoadsAsNothingAndIsRemoved() {
        save("s", "alice")
        val (key, value) = records.all.entries.single()
        records.edit().putString(key, (value as String).dropLast(2) + if (value.endsWith("AA")) "BA" else "AA").commit()
        val loaded = call("l", "credentials.load")
        assertTrue(loaded.getBoolean("ok"))
        assertFalse(loaded.has("username"))
        assertTrue(records.all.isEmpty())
    }

    @Test
    fun aBlankAccountIsRefusedWithTheVaultsMessage() {
        val refused = save("s", "  ")
        assertEquals("INVALID_REQUEST", refused.getString("code"))
        assertEquals("Invalid credential account", refused.getString("error"))
    }

    @Test
    fun lockModeRefusesCredentialsUntilANewDocument() {
        save("s", "alice")
        assertTrue(call("k", "credentials.lock").getBoolean("ok"))
        assertEquals("LOCKED", call("l", "credentials.load").getString("code"))
        assertEquals("LOCKED", save("s2", "bob").getString("code"))
        assertTrue(call("a", "save.abort", ""","requestId":"none"""").getBoolean("ok"))
        web.webViewClient.onPageStarted(webView, BuildConfig.DEFAULT_RELAY_URL, null)
        assertEquals("alice", call("l2", "credentials.load").getString("username"))
    }

    @Test
    fun onlyTheAppPageIsAnswered() {
        webView.loadUrl(BuildConfig.DEFAULT_RELAY_URL + "static/other.html")
        post("""{"id":"l","op":"credentials.load"}""")
        settle { true }
        assertNull(web.lastEvaluatedJavascript)
    }

    @Test
    fun cipherBindsARecordToItsRelayAndVersion() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val cipher = CredentialCipher { key }
        val record = cipher.encrypt("https://a.example/", byteArrayOf(1, 2))
        assertEquals(listOf<Byte>(1, 2), cipher.decrypt("https://a.example/", record).toList())
        assertThrows(AEADBadTagException::class.java) { cipher.decrypt("https://b.example/", record) }
        assertEquals("Invalid credential version", assertThrows(IllegalArgumentException::class.java) {
            cipher.decrypt("https://a.example/", "2" + record.drop(1))
        }.message)
    }
}
