package hu.drareto.myozekiandroid.utils

import android.content.Context
import java.security.MessageDigest

/**
 * The logged-in user of the web app. Requests name the user by [apiKeyHash].
 */
class UserInfo(context: Context) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun login(apiKey: String, privateKeyPem: String) {
        preferences.edit()
            .putString(KEY_API_KEY, apiKey)
            .putString(KEY_PRIVATE_KEY_PEM, privateKeyPem)
            .commit()
    }

    fun logout() {
        preferences.edit().clear().commit()
    }

    fun isLoggedIn() = preferences.contains(KEY_API_KEY)

    /**
     * SHA-256 of the API key in lower-case hex; empty when logged out.
     */
    val apiKeyHash: String
        get() {
            val apiKey = preferences.getString(KEY_API_KEY, null) ?: return ""
            return MessageDigest.getInstance("SHA-256")
                .digest(apiKey.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    companion object {
        private const val PREF_NAME = "UserInfo"
        private const val KEY_API_KEY = "apiKey"
        private const val KEY_PRIVATE_KEY_PEM = "privateKeyPem"
    }
}
