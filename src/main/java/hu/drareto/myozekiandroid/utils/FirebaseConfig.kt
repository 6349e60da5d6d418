package hu.drareto.myozekiandroid.utils

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Firebase, set up from the google-services JSON that the server's configuration carries.
 */
class FirebaseConfig private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setGoogleServicesJson(json: String) {
        preferences.edit().putString(KEY_GOOGLE_SERVICES_JSON, json).commit()
    }

    /**
     * Starts Firebase, and with it FCM; nothing when no configuration is stored.
     */
    fun initializeApp() {
        if (FirebaseApp.getApps(context).isNotEmpty()) return
        val json = preferences.getString(KEY_GOOGLE_SERVICES_JSON, null)
        if (json.isNullOrBlank()) return
        try {
            FirebaseApp.initializeApp(context, parseOptions(json))
        } catch (t: Throwable) {
            OzLog.e(logSource, "Could not initialize Firebase.", t)
        }
    }

    /**
     * Stops Firebase and forgets its configuration, so FCM stays off until the server sends it again.
     */
    fun delete() {
        preferences.edit().remove(KEY_GOOGLE_SERVICES_JSON).commit()
        FirebaseApp.getApps(context).forEach { it.delete() }
    }

    private fun parseOptions(json: String): FirebaseOptions {
        val root = Json.parseToJsonElement(json).jsonObject
        val project = root.getValue("project_info").jsonObject
        val client = root.getValue("client").jsonArray.map { it.jsonObject }.first {
            it.child("client_info").child("android_client_info").string("package_name") == context.packageName
        }
        return FirebaseOptions.Builder()
            .setApplicationId(client.child("client_info").string("mobilesdk_app_id"))
            .setApiKey(client.getValue("api_key").jsonArray.first().jsonObject.string("current_key"))
            .setGcmSenderId(project.string("project_number"))
            .setProjectId(project.string("project_id"))
            .setStorageBucket(project["storage_bucket"]?.jsonPrimitive?.content)
            .build()
    }

    private fun JsonObject.child(name: String) = getValue(name).jsonObject

    private fun JsonObject.string(name: String) = getValue(name).jsonPrimitive.content

    companion object {
        private const val PREF_NAME = "FirebaseConfig"
        private const val KEY_GOOGLE_SERVICES_JSON = "googleServicesJson"
        private val logSource = OzLogSourceApp.addReference("FirebaseConfig")

        fun from(context: Context) = FirebaseConfig(context.applicationContext)
    }
}
