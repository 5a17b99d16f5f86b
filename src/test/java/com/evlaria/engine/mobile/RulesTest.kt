package com.evlaria.engine.mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val relay = RelayAddress.parse(" https://Relay.Example:8443/app/v-1_2 ")

    @Test
    fun parseNormalisesAGoodAddress() {
        assertEquals("https://relay.example:8443/app/v-1_2/", relay.url)
        assertEquals("https://relay.example:8443", relay.origin)
        assertEquals("/app/v-1_2/", relay.basePath)
        assertEquals("https://relay.example/", RelayAddress.parse("https://relay.example:443").url)
    }

    @Test
    fun parseRefusesBadAddresses() {
        mapOf(
            "http://relay.example/" to "中继地址必须以 https:// 开头",
            "https://user:pw@relay.example/" to "地址不能包含账号密码、查询参数或 # 片段",
            "https://relay.example/?a=1" to "地址不能包含账号密码、查询参数或 # 片段",
            "https://relay.example/#top" to "地址不能包含账号密码、查询参数或 # 片段",
            "https://relay.example:70000/" to "端口必须在 1 到 65535 之间",
            "https://relay.example/a//b" to "中继路径格式不正确",
            "https://relay.example/a/../b" to "中继路径只能包含字母、数字、横线、下划线和普通路径分隔符",
            "https://relay.example/a%20b/" to "中继路径只能包含字母、数字、横线、下划线和普通路径分隔符",
            "https://relay.example/a.b/" to "中继路径只能包含字母、数字、横线、下划线和普通路径分隔符",
            "https://" to "请输入有效的 HTTPS 中继地址",
        ).forEach { (input, message) ->
            assertEquals(input, message, assertThrows(IllegalArgumentException::class.java) { RelayAddress.parse(input) }.message)
        }
    }

    @Test
    fun originAndAppPage() {
        assertTrue(relay.hasOrigin("https://RELAY.example:8443/other?x=1"))
        assertFalse(relay.hasOrigin("http://relay.example:8443/app/v-1_2/"))
        assertFalse(relay.hasOrigin("https://relay.example/app/v-1_2/"))
        assertFalse(relay.hasOrigin("https://u@relay.example:8443/"))
        assertFalse(relay.hasOrigin(null))
        assertTrue(relay.isAppPage("https://relay.example:8443/app/v-1_2/?page=2"))
        assertFalse(relay.isAppPage("https://relay.example:8443/app/v-1_2/static/app.js"))
    }

    @Test
    fun assetNameMapsOnlyBundledFiles() {
        val files = setOf("index.html", "app.js", ".env")
        val base = "https://relay.example:8443/app/v-1_2/"
        assertEquals("index.html", relay.assetName(base, files))
        assertNull(relay.assetName(base, setOf("app.js")))
        assertEquals("app.js", relay.assetName("${base}static/app.js", files))
        listOf("static/missing.js", "static/.env", "static/../index.html", "static/x/app.js", "app.js").forEach {
            assertNull(it, relay.assetName(base + it, files))
        }
        assertNull(relay.assetName("https://other.example:8443/app/v-1_2/static/app.js", files))
    }

    @Test
    fun fileNameReplacesUnsafeCharacters() {
        assertEquals("a_b_c___d_e_f_g_h.pdf", SaveInput.fileName("a\\b/c:*?d\"e<f>g|h.pdf"))
        assertEquals("x_y.txt", SaveInput.fileName("  x\u0007y.txt "))
        assertEquals("", SaveInput.fileName(" .. "))
        assertEquals(128, SaveInput.fileName("😀".repeat(200)).codePointCount(0, 256))
    }

    @Test
    fun mimeTypeFallsBackToBinary() {
        assertEquals("application/vnd.ms-excel+xml", SaveInput.mimeType("application/vnd.ms-excel+xml"))
        listOf("text", "text/plain; charset=utf-8", "/plain", "text/.x", "a/" + "b".repeat(126)).forEach {
            assertEquals(it, "application/octet-stream", SaveInput.mimeType(it))
        }
    }

    @Test
    fun decodeChunkAcceptsOnlyCanonicalBase64() {
        assertArrayEquals("hello".toByteArray(), SaveInput.decodeChunk("aGVsbG8="))
        assertArrayEquals(ByteArray(0), SaveInput.decodeChunk(""))
        listOf("aGVsbG9=", "aGVs bG8", "aGV=bG8=", "aGVsbG8", "aGVsbG8-", "a===").forEach {
            assertEquals(it, "文件分块编码无效", assertThrows(IllegalArgumentException::class.java) { SaveInput.decodeChunk(it) }.message)
        }
        assertThrows(IllegalArgumentException::class.java) { SaveInput.decodeChunk("A".repeat(SaveInput.MAX_BASE64_CHARS + 4)) }
    }
}
