/*
 * Downloads the app configuration through WorkManager. schedule enqueues a one-time request that
 * waits for a network and carries the fallback flag as input. doWork posts the device's id, name
 * and version to the chosen config URL, and parseData reads the outcome from the output data. The
 * response travels as a JSON string because WorkManager Data holds only simple values.
 */
package hu.drareto.myozekiandroid.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.http.httpJson
import hu.drareto.myozekiandroid.utils.http.postJson
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.workers.data.AppInitRequest
import hu.drareto.myozekiandroid.workers.data.AppInitResponse
import java.io.IOException
import java.util.UUID
import kotlinx.serialization.encodeToString

/**
 * Downloads the app's configuration from the config URL, or from the second one when the first
 * server can't be reached.
 */
class AppInitDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A true flag, given when the target server couldn't be reached, switches to the second
        // config URL.
        val urlId = if (inputData.getBoolean(KEY_TARGET_SERVER_NOT_ACCESSIBLE, false)) R.string.config_url2 else R.string.config_url
        val productInfo = ProductInfo(applicationContext)
        val request = AppInitRequest(productInfo.getDeviceId(), productInfo.getDeviceName(), productInfo.getVersionName())
        return try {
            val response: AppInitResponse = postJson(applicationContext.getString(urlId), request)
            Result.success(workDataOf(KEY_RESPONSE to httpJson.encodeToString(response)))
        } catch (t: Throwable) {
            OzLog.e(logSource, "App config download failed. ${t.message}")
            Result.failure(workDataOf(KEY_ERROR to (t.message ?: "App config download failed.")))
        }
    }

    companion object {
        private const val KEY_TARGET_SERVER_NOT_ACCESSIBLE = "isTargetServerNotAccessible"
        private const val KEY_RESPONSE = "response"
        private const val KEY_ERROR = "error"
        private val logSource = OzLogSourceApp.addReference("AppInitDownloadWorker")

        /**
         * Returns the request id so the caller can watch this run's WorkInfo and pass its output
         * data to parseData.
         */
        fun schedule(context: Context, isTargetServerNotAccessible: Boolean): UUID {
            val request = OneTimeWorkRequestBuilder<AppInitDownloadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf(KEY_TARGET_SERVER_NOT_ACCESSIBLE to isTargetServerNotAccessible))
                .build()
            WorkManager.getInstance(context).enqueue(request)
            return request.id
        }

        /**
         * The downloaded configuration; throws with the failure's message when there is none.
         */
        fun parseData(data: Data): AppInitResponse {
            // Success output holds KEY_RESPONSE; failure output holds only KEY_ERROR, whose text
            // becomes the IOException message.
            val response = data.getString(KEY_RESPONSE)
                ?: throw IOException(data.getString(KEY_ERROR) ?: "No app config was downloaded.")
            return httpJson.decodeFromString(response)
        }
    }
}
