/*
 * Sends the device's FCM token to the notification service, together with the user's api key hash
 * and the device id. schedule enqueues this as unique work, so a newer request cancels and
 * replaces one that is still queued or running.
 */
package hu.drareto.myozekiandroid.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.http.postJson
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.workers.data.FcmTokenUploadRequest
import hu.drareto.myozekiandroid.workers.data.StatusResponse

/**
 * Uploads the FCM registration token of the logged-in user's device.
 */
class FcmTokenUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val userInfo = UserInfo(applicationContext)
        val productInfo = ProductInfo(applicationContext)
        val token = productInfo.deviceToken
        // Without a logged-in user or a token there is nothing to upload, and the work counts as
        // done.
        if (!userInfo.isLoggedIn() || token == null) return Result.success()
        return try {
            // The base URL comes from the stored app config; both loading it and posting can
            // throw, and either case ends in the catch.
            val url = AppConfig.from(applicationContext).load().notificationServiceBaseUrl + PATH
            val response: StatusResponse = postJson(url, FcmTokenUploadRequest(userInfo.apiKeyHash, productInfo.getDeviceId(), token))
            OzLog.d(logSource, "FCM token uploaded: ${response.statusMessage}")
            Result.success()
        } catch (t: Throwable) {
            OzLog.e(logSource, "FCM token upload failed. ${t.message}")
            // This returns failure, not retry, so the upload waits until schedule is called again.
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "FcmTokenUpload"
        private const val PATH = "/fcmToken"
        private val logSource = OzLogSourceApp.addReference("FcmTokenUploadWorker")

        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<FcmTokenUploadWorker>().build()
            // REPLACE cancels an upload that is still queued or running, so the latest call wins.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
