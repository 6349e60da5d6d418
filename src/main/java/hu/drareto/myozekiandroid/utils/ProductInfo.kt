package hu.drareto.myozekiandroid.utils

import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import hu.drareto.myozekiandroid.BuildConfig
import java.util.UUID

/**
 * What the app tells the server about itself and the device.
 */
class ProductInfo(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getVersionName(): String = BuildConfig.VERSION_NAME

    /**
     * A random id, made once for this installation.
     */
    fun getDeviceId(): String = synchronized(lock) {
        preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).commit() }
    }

    fun getDeviceName() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * The FCM registration token.
     */
    var deviceToken: String?
        get() = preferences.getString(KEY_DEVICE_TOKEN, null)
        set(value) {
            preferences.edit().putString(KEY_DEVICE_TOKEN, value).commit()
        }

    fun isGooglePlayServicesAvailable() =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    companion object {
        private const val PREF_NAME = "ProductInfo"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_DEVICE_TOKEN = "deviceToken"
        private val lock = Any()
    }
}
