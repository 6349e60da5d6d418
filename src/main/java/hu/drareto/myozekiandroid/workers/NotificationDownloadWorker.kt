/*
 * Syncs notifications with the server in one run. When no configuration id is stored, it first
 * fetches the channel list and the delivery configuration; it can then start a delivery method,
 * uploads the ids viewed on this device, and downloads the list to show new notifications and
 * cancel known ones that are no longer unviewed. The endpoint URLs and the configuration id live
 * in this worker's own SharedPreferences: downloadChannelList writes them and the other steps read
 * them. NotificationDatabase pairs server ids with local notification ids, so later runs can tell
 * known notifications from new ones and cancel them.
 */
package hu.drareto.myozekiandroid.workers

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import hu.drareto.myozekiandroid.services.NotificationDownloadService
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.utils.FirebaseConfig
import hu.drareto.myozekiandroid.utils.NotificationIdManager
import hu.drareto.myozekiandroid.utils.NotificationUtils
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.ServerConfig
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.data.ServerConfigData
import hu.drareto.myozekiandroid.utils.http.postJson
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.workers.data.NotificationChannelListRequest
import hu.drareto.myozekiandroid.workers.data.NotificationChannelListResponse
import hu.drareto.myozekiandroid.workers.data.NotificationListRequest
import hu.drareto.myozekiandroid.workers.data.NotificationListResponse
import hu.drareto.myozekiandroid.workers.data.NotificationViewedEntry
import hu.drareto.myozekiandroid.workers.data.NotificationViewedRequest
import hu.drareto.myozekiandroid.workers.data.StatusResponse
import hu.drareto.myozekiandroid.workers.database.NotificationDatabase
import hu.drareto.myozekiandroid.workers.database.NotificationDatabaseEntry
import hu.drareto.myozekiandroid.workers.database.NotificationViewedDatabase

/**
 * Brings the device's notifications in line with the server's: uploads which were viewed here,
 * shows the new ones and cancels those viewed elsewhere. The channel list, with the delivery
 * configuration, is downloaded when none is stored or the server's has changed.
 */
class NotificationDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val userInfo = UserInfo(context)
    private val productInfo = ProductInfo(context)
    /**
     * Holds the configuration id and the list, channel list and viewed URLs; resetConfiguration
     * clears all of them.
     */
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    override suspend fun doWork(): Result {
        // When logged out there is nothing to sync, and the work counts as done.
        if (!userInfo.isLoggedIn()) return Result.success()
        return try {
            // The channel list must come first, because it stores the list and viewed URLs that
            // the later steps read.
            if (preferences.getString(KEY_CONFIGURATION_ID, null) == null) downloadChannelList()
            // Runs after the channel list step, so a configuration fetched in this run is the one
            // startDelivery reads.
            if (inputData.getBoolean(KEY_START_DELIVERY, false)) startDelivery()
            // Viewed ids are uploaded before the list request, so the server already has them when
            // it answers.
            uploadViewed()
            downloadNotifications()
            Result.success()
        } catch (t: Throwable) {
            OzLog.e(logSource, "Notification download failed. ${t.message}")
            Result.failure()
        }
    }

    private suspend fun downloadChannelList() {
        // A stored channel list URL takes precedence. Only on the first run, or after
        // resetConfiguration, is the app config's base URL plus /channelList used.
        val url = preferences.getString(KEY_CHANNEL_LIST_URL, null)
            ?: (AppConfig.from(applicationContext).load().notificationServiceBaseUrl + PATH_CHANNEL_LIST)
        val request = NotificationChannelListRequest(
            userInfo.apiKeyHash, productInfo.getDeviceId(), productInfo.deviceToken,
            productInfo.getDeviceName(), productInfo.getVersionName()
        )
        val response: NotificationChannelListResponse = postJson(url, request)
        NotificationUtils.createChannels(applicationContext, response.entries)
        val config = response.configuration
        ServerConfig(applicationContext).setConfig(
            ServerConfigData(
                config.udpClientEnabled, config.udpServerAddress, config.udpServerPort, config.udpPingInterval,
                config.fcmClientEnabled, config.httpPollingEnabled, config.httpPollingInterval,
                config.foregroundServiceEnabled
            )
        )
        FirebaseConfig.from(applicationContext).setGoogleServicesJson(config.googleServicesJsonStr)
        // commit writes synchronously, so the URLs are stored before uploadViewed and
        // downloadNotifications read them.
        preferences.edit()
            .putString(KEY_CONFIGURATION_ID, response.configurationId)
            .putString(KEY_LIST_URL, config.listUrl)
            .putString(KEY_CHANNEL_LIST_URL, config.channelListUrl)
            .putString(KEY_VIEWED_URL, config.viewedUrl)
            .commit()
    }

    /**
     * Starts the delivery that the configuration enables: FCM where Play services are there, else
     * HTTP polling and the UDP client.
     */
    private fun startDelivery() {
        val config = ServerConfig(applicationContext).getConfig() ?: return
        if (config.fcmClientEnabled && productInfo.isGooglePlayServicesAvailable()) {
            FirebaseConfig.from(applicationContext).initializeApp()
            // With FCM in use, polling and UDP are not started.
            return
        }
        if (config.httpPollingEnabled) {
            NotificationDownloadScheduleWorker.schedule(applicationContext, config.httpPollingInterval)
        }
        if (config.udpClientEnabled) {
            applicationContext.startService(Intent(applicationContext, NotificationDownloadService::class.java))
        }
    }

    private suspend fun uploadViewed() {
        val database = NotificationViewedDatabase(applicationContext)
        val entries = database.load()
        if (entries.isEmpty()) return
        val request = NotificationViewedRequest(
            userInfo.apiKeyHash, productInfo.getDeviceId(), productInfo.getDeviceName(), productInfo.getVersionName(),
            entries.map { NotificationViewedEntry(it.notificationId, it.timestamp) }
        )
        // The viewed URL is stored by downloadChannelList; if it is missing, !! throws and the run
        // ends as failure.
        val response: StatusResponse = postJson(preferences.getString(KEY_VIEWED_URL, null)!!, request)
        OzLog.d(logSource, "Viewed notifications uploaded: ${response.statusMessage}")
        // Entries are removed only after the server has answered, so a failed upload keeps them
        // for the next run.
        database.remove(entries.map { it.notificationId })
    }

    private suspend fun downloadNotifications() {
        val database = NotificationDatabase(applicationContext)
        val known = database.load()
        val request = NotificationListRequest(
            userInfo.apiKeyHash, productInfo.getDeviceId(), productInfo.getDeviceName(), productInfo.getVersionName(),
            known.map { it.notificationId }
        )
        val response: NotificationListResponse = postJson(preferences.getString(KEY_LIST_URL, null)!!, request)
        // A configuration id that differs from the stored one fetches the channel list again,
        // which updates the stored URLs and the channels before new notifications are shown.
        if (response.channelConfigurationId != preferences.getString(KEY_CONFIGURATION_ID, null)) downloadChannelList()

        val knownIds = known.map { it.notificationId }.toSet()
        val idManager = NotificationIdManager.from(applicationContext)
        // Only entries whose server id isn't known yet are shown, each under a new local id from
        // NotificationIdManager. For example, known {a, b} and an answer of {a, c} shows only c.
        val shown = response.entries.filter { it.id !in knownIds }.map { entry ->
            val record = NotificationDatabaseEntry(idManager.getNextFreeId(), entry.id)
            NotificationUtils.showNotification(applicationContext, record.id, entry)
            record
        }
        // Recording the shown entries lets the next run skip them and later cancel them.
        database.append(shown)

        // A notification known before this run that is missing from unviewedIds counts as viewed
        // elsewhere. For example, known {a, b} with unviewed {b} cancels a and forgets it; cancel
        // uses the local id and remove uses the server id.
        val viewedElsewhere = known.filter { it.notificationId !in response.unviewedIds }
        viewedElsewhere.forEach { NotificationUtils.cancel(applicationContext, it.id) }
        database.remove(viewedElsewhere.map { it.notificationId })
        OzLog.d(logSource, "Notifications shown: ${shown.size}, viewed elsewhere: ${viewedElsewhere.size}")
    }

    companion object {
        private const val WORK_NAME = "NotificationDownload"
        private const val PREF_NAME = "NotificationDownloadWorker"
        private const val KEY_CONFIGURATION_ID = "configurationId"
        private const val KEY_LIST_URL = "listUrl"
        private const val KEY_CHANNEL_LIST_URL = "channelListUrl"
        private const val KEY_VIEWED_URL = "viewedUrl"
        private const val KEY_START_DELIVERY = "startDelivery"
        private const val PATH_CHANNEL_LIST = "/channelList"
        private val logSource = OzLogSourceApp.addReference("NotificationDownloadWorker")

        /**
         * APPEND_OR_REPLACE queues this run after one that is already pending or running, so two
         * downloads never overlap; a failed or cancelled chain is replaced rather than blocking
         * new runs.
         */
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<NotificationDownloadWorker>().build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }

        /**
         * Replaces a pending download; with [startDelivery], as after a login, the download then
         * starts the delivery that the server's configuration enables.
         */
        fun scheduleReplace(context: Context, startDelivery: Boolean) {
            val request = OneTimeWorkRequestBuilder<NotificationDownloadWorker>()
                .setInputData(workDataOf(KEY_START_DELIVERY to startDelivery))
                .build()
            // REPLACE cancels a queued or running download, so this run, with its startDelivery
            // input, is the one that runs.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Forgets the channel list's configuration, so the next download fetches it again.
         */
        fun resetConfiguration(context: Context) {
            // Clears every stored key, so the next run starts with downloadChannelList built from
            // the app config's base URL.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        }

        fun cancelActiveNotifications(context: Context) {
            // removeAll returns the removed entries, and their local ids are then cancelled.
            NotificationDatabase(context).removeAll().forEach { NotificationUtils.cancel(context, it.id) }
        }
    }
}
