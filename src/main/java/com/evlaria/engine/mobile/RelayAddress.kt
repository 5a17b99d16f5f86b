/*
 * Parses a user-typed HTTPS relay URL into a normalized form, then checks other URLs against it.
 * Instances come only from parse, which rejects credentials, queries, fragments, bad ports and odd
 * path segments, lowercases the host and forces a trailing slash on the path. hasOrigin, isAppPage
 * and assetName all compare against the stored host and effective port. assetName maps the base
 * path to index.html, and the base path plus static/ to a single file name from the given set.
 */
package com.evlaria.engine.mobile

import java.net.URI
import java.util.Locale

data class RelayAddress private constructor(
    val url: String,
    val origin: String,
    val basePath: String,
    private val host: String,
    private val port: Int,
) {
    // Same scheme, host and effective port as this relay, with no credentials
    fun hasOrigin(value: String?) = runCatching {
        value != null &&
            URI(value).run {
                scheme.equals("https", true) && userInfo == null &&
                    host?.lowercase(Locale.ROOT) == this@RelayAddress.host && effectivePort(this) == this@RelayAddress.port
            }
    }.getOrDefault(false)

    /**
     * Only the exact base path matches, so with base "/app/" a URL ending "/app/" passes but one
     * ending "/app" does not.
     */
    fun isAppPage(value: String?) = hasOrigin(value) && runCatching { URI(value).rawPath == basePath }.getOrDefault(false)

    // Maps a relay URL to a bundled file name, or null if it is not one of the given files
    fun assetName(value: String?, files: Set<String>): String? {
        if (!hasOrigin(value)) return null
        val rawPath = runCatching { URI(value).rawPath }.getOrNull() ?: return null
        if (rawPath == basePath) return "index.html".takeIf { it in files }
        val staticPrefix = "${basePath}static/"
        if (!rawPath.startsWith(staticPrefix)) return null
        val relativePath = rawPath.removePrefix(staticPrefix)
        // The pattern allows no slash and no leading dot, so only a flat file name directly under
        // static/ can match, never a nested path or "..".
        return relativePath.takeIf { it.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) && it in files }
    }

    companion object {
        private fun effectivePort(uri: URI) = if (uri.port == -1) 443 else uri.port

        fun parse(input: String): RelayAddress {
            val uri = try {
                URI(input.trim())
            } catch (_: Exception) {
                throw IllegalArgumentException("请输入有效的 HTTPS 中继地址")
            }
            require(uri.scheme.equals("https", true)) { "中继地址必须以 https:// 开头" }
            require(uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "地址不能包含账号密码、查询参数或 # 片段" }
            val host = uri.host?.lowercase(Locale.ROOT)
            require(!host.isNullOrBlank()) { "中继地址缺少有效域名或 IP 地址" }
            require(uri.port == -1 || uri.port in 1..65535) { "端口必须在 1 到 65535 之间" }
            val path = uri.rawPath.orEmpty().ifEmpty { "/" }.let { if (it.endsWith("/")) it else "$it/" }
            require(path.startsWith("/") && "//" !in path) { "中继路径格式不正确" }
            require(path.split('/').all { it.isEmpty() || (it != "." && it != ".." && it.matches(Regex("[A-Za-z0-9_-]+"))) }) { "中继路径只能包含字母、数字、横线、下划线和普通路径分隔符" }
            val originHost = if (effectivePort(uri) == 443) host else "$host:${effectivePort(uri)}"
            val origin = "https://$originHost"
            return RelayAddress("$origin$path", origin, path, host, effectivePort(uri))
        }
    }
}
