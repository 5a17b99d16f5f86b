/*
 * Encrypts bytes into a dot-separated text record of version, Base64 IV and Base64 ciphertext with
 * tag, and reverses it. A scope string is bound as GCM associated data, so a record decrypts only
 * under the same scope.
 */
package com.evlaria.engine.mobile

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Authenticated AES/GCM encryption; the scope is bound as associated data. */
class CredentialCipher(private val key: () -> SecretKey) {
    fun encrypt(scope: String, plain: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one, and it is read back from cipher.iv for
        // the record.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(scope.toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        return "1." + encoder.encodeToString(cipher.iv) + "." + encoder.encodeToString(cipher.doFinal(plain))
    }

    fun decrypt(scope: String, record: String): ByteArray {
        require(record.length <= 40000) { "Invalid credential record" }
        val fields = record.split('.')
        require(fields.size == 3 && fields[0] == "1") { "Invalid credential version" }
        val decoder = Base64.getDecoder()
        val nonce = decoder.decode(fields[1])
        require(nonce.size == 12) { "Invalid credential IV" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, nonce))
        cipher.updateAAD(scope.toByteArray(Charsets.UTF_8))
        // doFinal throws when the tag check fails, as when the scope or key differs.
        return cipher.doFinal(decoder.decode(fields[2]))
    }
}
