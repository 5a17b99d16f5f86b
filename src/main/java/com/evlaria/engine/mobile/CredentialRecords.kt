package com.evlaria.engine.mobile

/** Abstracts the platform secret store from credential encoding. */
interface CredentialRecords {
    /**
     * Returns null when nothing is stored under the key.
     */
    fun read(key: String): String?
    fun write(key: String, encryptedValue: String)
    fun remove(key: String)
}
