package com.evlaria.engine.mobile

import android.content.Context

/** Keeps encrypted credential records in the app's private preferences file, kept out of backup. */
class PreferenceCredentialRecords(context: Context) : CredentialRecords {
    private val preferences = context.getSharedPreferences("relay_credentials", Context.MODE_PRIVATE)

    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(key: String, encryptedValue: String) {
        preferences.edit().putString(key, encryptedValue).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
