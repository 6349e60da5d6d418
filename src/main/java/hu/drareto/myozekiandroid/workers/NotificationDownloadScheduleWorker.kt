/*
 * Drives HTTP polling through WorkManager: one unique periodic job whose every run only enqueues a
 * NotificationDownloadWorker, so polling reuses the download's own queueing. cancel stops the
 * polling.
 */
package hu.drareto.myozekiandroid.workers

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * HTTP polling: starts a notification download once each interval.
 */
class NotificationDownloadScheduleWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        NotificationDownloadWorker.schedule(applicationContext)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "NotificationDownloadSchedule"

        /**
         * [interval] is in seconds; WorkManager runs periodic work at most once each 15 minutes.
         */
        fun schedule(context: Context, interval: Int) {
            // WorkManager raises intervals below its 15-minute floor, so 60 seconds runs about
            // every 15 minutes.
            val request = PeriodicWorkRequestBuilder<NotificationDownloadScheduleWorker>(interval.toLong(), TimeUnit.SECONDS).build()
            // UPDATE keeps the existing job and changes its interval instead of starting a new
            // one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
