/*
 * Cleans file names and MIME types and decodes Base64 file chunks under fixed size limits.
 * decodeChunk checks, in order, the input length, alphabet and padding, the decoded size, and the
 * canonical form.
 */
package com.evlaria.engine.mobile

import java.util.Base64

object SaveInput {
    /**
     * 65536 Base64 chars decode to at most 65536 / 4 * 3 = 49152 bytes, which equals
     * MAX_CHUNK_BYTES.
     */
    const val MAX_BASE64_CHARS = 64 * 1024
    const val MAX_CHUNK_BYTES = 48 * 1024
    const val MAX_MESSAGE_CHARS = 68 * 1024

    fun fileName(input: String): String {
        val safe = input.replace(Regex("[\\p{Cc}\\\\/:*?\"<>|]"), "_").trim()
        // Names that reduce to nothing or to a dot entry give an empty result that callers must
        // check.
        if (safe.isBlank() || safe == "." || safe == "..") return ""
        val maxCodePoints = 128
        // Counting by code points keeps a surrogate pair from being split at the 128 limit.
        return safe.substring(0, safe.offsetByCodePoints(0, minOf(maxCodePoints, safe.codePointCount(0, safe.length))))
    }

    fun mimeType(input: String) =
        input.takeIf { it.length <= 127 && it.matches(Regex("[A-Za-z0-9][A-Za-z0-9!#\$&^_.+-]*/[A-Za-z0-9][A-Za-z0-9!#\$&^_.+-]*")) }
            ?: "application/octet-stream"

    fun decodeChunk(encoded: String): ByteArray {
        require(encoded.length <= MAX_BASE64_CHARS) { "" }
        require(encoded.length % 4 == 0 && encoded.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) { "文件分块编码无效" }
        val bytes = try {
            Base64.getDecoder().decode(encoded)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("文件分块编码无效")
        }
        require(bytes.size <= MAX_CHUNK_BYTES) { "" }
        // Only canonical Base64 is accepted: re-encoding must give back the input
        require(Base64.getEncoder().encodeToString(bytes) == encoded) { "文件分块编码无效" }
        return bytes
    }
}
