package hu.drareto.myozekiandroid.utils

import android.content.Context
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.workers.data.AppInitResponse

/**
 * The app's configuration from the server's app init answer, stored on the device.
 */
class AppConfig private constructor(private val context: Context) {
    data class Data(
        val browserBaseUrl: String,
        val notificationServiceBaseUrl: String,
        val baseUrlValidUntil: Long
    ) {
        fun isValid() = baseUrlValidUntil > System.currentTimeMillis()
    }

    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The stored configuration; without one, the default base URL that is no longer valid.
     */
    fun load() = Data(
        preferences.getString(KEY_BROWSER_BASE_URL, null) ?: context.getString(R.string.base_url),
        preferences.getString(KEY_NOTIFICATION_SERVICE_BASE_URL, null) ?: "",
        preferences.getLong(KEY_BASE_URL_VALID_UNTIL, 0)
    )

    /**
     * Stores [response] and returns the configuration that it replaced.
     */
    fun update(response: AppInitResponse): Data = synchronized(lock) {
        val replaced = load()
        preferences.edit()
            .putString(KEY_BROWSER_BASE_URL, response.browserBaseUrl)
            .putString(KEY_NOTIFICATION_SERVICE_BASE_URL, response.notificationServiceBaseUrl)
            .putLong(KEY_BASE_URL_VALID_UNTIL, response.baseUrlValidUntil)
            .commit()
        replaced
    }

    companion object {
        private const val PREF_NAME = "AppConfig"
        private const val KEY_BROWSER_BASE_URL = "browserBaseUrl"
        private const val KEY_NOTIFICATION_SERVICE_BASE_URL = "notificationServiceBaseUrl"
        private const val KEY_BASE_URL_VALID_UNTIL = "baseUrlValidUntil"
        private val lock = Any()

        fun from(context: Context) = AppConfig(context.applicationContext)
    }
}
