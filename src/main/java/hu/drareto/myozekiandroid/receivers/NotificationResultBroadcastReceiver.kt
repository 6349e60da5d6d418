package hu.drareto.myozekiandroid.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import hu.drareto.myozekiandroid.utils.NotificationUtils
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker
import hu.drareto.myozekiandroid.workers.database.NotificationDatabase
import hu.drareto.myozekiandroid.workers.database.NotificationViewedDatabase
import hu.drareto.myozekiandroid.workers.database.NotificationViewedDatabaseEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hears of a dismissed server notification; MainActivity hands on a tapped one.
 */
class NotificationResultBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handleNotificationResult(context.applicationContext, intent)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION = "notificationResult"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_ID = "id"

        /**
         * Records the notification as viewed, cancels and forgets it, and schedules the upload.
         */
        suspend fun handleNotificationResult(context: Context, intent: Intent) = withContext(Dispatchers.IO) {
            val notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID) ?: return@withContext
            val entry = NotificationViewedDatabaseEntry(notificationId, System.currentTimeMillis())
            NotificationViewedDatabase(context).append(listOf(entry))
            NotificationUtils.cancel(context, intent.getIntExtra(EXTRA_ID, 0))
            NotificationDatabase(context).remove(listOf(notificationId))
            NotificationDownloadWorker.schedule(context)
        }
    }
}
