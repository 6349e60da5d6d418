package hu.drareto.myozekiandroid.utils

import android.content.Context
import hu.drareto.myozekiandroid.utils.data.ServerConfigData
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The notification delivery settings from the server's channel list, stored on the device.
 */
class ServerConfig(context: Context) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getConfig(): ServerConfigData? =
        preferences.getString(KEY_CONFIG, null)?.let { Json.decodeFromString<ServerConfigData>(it) }

    fun setConfig(config: ServerConfigData) {
        preferences.edit().putString(KEY_CONFIG, Json.encodeToString(config)).commit()
    }

    companion object {
        private const val PREF_NAME = "ServerConfig"
        private const val KEY_CONFIG = "config"
    }
}
