/*
 * Stores one username/password pair per relay address. Save validates the pair, packs both as
 * modified-UTF-8 strings, encrypts them with the address URL as scope, and writes the result under
 * a SHA-256 hex key of that URL. Load reverses this path, returning null and removing the record
 * when it fails to decrypt, parse or validate. Plain payload buffers are zeroed after use.
 */
package com.evlaria.engine.mobile

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Persists only a username/password pair per relay URL. The binary credential payload is
 * encrypted before the record store receives it.
 */
class CredentialVault(
    private val records: CredentialRecords,
    private val cipher: CredentialCipher,
) {
    @Throws(IOException::class)
    fun save(address: RelayAddress, username: String, password: String) {
        val validated = checked(username, password)
        val plain = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF(validated.username)
                output.writeUTF(validated.password)
            }
            bytes.toByteArray()
        }
        try {
            // The URL both hashes into the record key and scopes the encryption, so a record
            // copied under another address's key fails decryption.
            records.write(recordKey(address), cipher.encrypt(address.url, plain))
        } finally {
            plain.fill(0)
        }
    }

    fun load(address: RelayAddress): RememberedCredentials? {
        val key = recordKey(address)
        val encrypted = records.read(key) ?: return null
        return try {
            val plain = cipher.decrypt(address.url, encrypted)
            try {
                DataInputStream(ByteArrayInputStream(plain)).use { input ->
                    val credentials = checked(input.readUTF(), input.readUTF())
                    // Rejects payloads with trailing bytes beyond the two strings.
                    require(input.available() == 0) { "Invalid credential payload" }
                    credentials
                }
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            // Any failure, including a changed key or scope, deletes the stored record so it is
            // not tried again.
            records.remove(key)
            null
        }
    }

    fun clear(address: RelayAddress) =
        records.remove(recordKey(address))

    private fun checked(username: String, password: String): RememberedCredentials {
        // Only the username is trimmed; the password is kept exactly as given.
        val account = username.trim()
        require(account.isNotEmpty() && account.length <= 512 && account.none(Char::isISOControl)) {
            "Invalid credential account"
        }
        require(password.isNotEmpty() && password.length <= 4096) {
            "Invalid credential password"
        }
        return RememberedCredentials(account, password)
    }

    private fun recordKey(address: RelayAddress): String =
        MessageDigest.getInstance("SHA-256")
            .digest(address.url.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
}
