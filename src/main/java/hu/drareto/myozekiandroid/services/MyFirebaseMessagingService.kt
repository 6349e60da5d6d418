package hu.drareto.myozekiandroid.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import hu.drareto.myozekiandroid.MainActivity
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.NotificationIdManager
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.TaskManager
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSource
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.workers.FcmTokenUploadWorker
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker

class MyFirebaseMessagingService : FirebaseMessagingService() {
    // region Properties
    private val logSource = OzLogSourceApp.addReference("MyFirebaseMessagingService")

    /**
     * Computed once per service instance, so every notification this instance posts shares one id
     * and replaces the previous one. The same id is the PendingIntent request code.
     */
    private val notificationId: Int by lazy {
        NotificationIdManager.from(applicationContext).getNextFreeId()
    }
    // endregion

    // region Lifecycle Methods
    override fun onCreate() {
        super.onCreate()

        // Runs before any callback, so logging in the handlers below has its context.
        OzLogSourceApp.init(applicationContext)
    }
    // endregion

    // region Override Methods
    override fun onMessageReceived(message: RemoteMessage) {
        // A message may carry a data payload with tasks, a notification payload, or both.
        handleDataMessage(message)
        handleNotificationMessage(message)
    }

    override fun onDeletedMessages() {
        // Pending messages were dropped, so the notifications are downloaded instead.
       scheduleNotificationDownloadWorker()
    }

    override fun onNewToken(token: String) {
        OzLog.d(logSource,"New FCM registration token created.")
        // The token is stored even when logged out, but it is only uploaded for a logged-in user.
        ProductInfo(applicationContext).deviceToken = token

        scheduleFcmTokenUploadWorker()
    }
    // endregion

    // region Worker Methods
    private fun scheduleFcmTokenUploadWorker () {
        val userInfo = UserInfo(applicationContext)

        if (!userInfo.isLoggedIn()) {
            return
        }

        FcmTokenUploadWorker.schedule(applicationContext)
    }

    private fun scheduleNotificationDownloadWorker () {
        val userInfo = UserInfo(applicationContext)

        if (!userInfo.isLoggedIn()) {
            return
        }

        NotificationDownloadWorker.schedule(applicationContext)
    }
    // endregion

    // region Data Message Methods
    private fun handleDataMessage(message: RemoteMessage) {
        if (message.data.isEmpty()) {
            return
        }

        val taskTypes = message.data[DATA_TASKS]

        if (taskTypes.isNullOrEmpty()) {
            OzLog.w(logSource, "Data message received with empty tasks.")
            return
        }

        OzLog.d(logSource, "Data message received. Tasks: $taskTypes")

        val taskManager = TaskManager.from(applicationContext)
        // For example, "a;b" gives ["a", "b"]. Segments are passed on as they are, so "a;" also
        // yields an empty task.
        val tasks = taskTypes.split(';')

        for (task in tasks) {
            taskManager.executeTaskPermissionCheck(task)
        }
    }
    // endregion

    // region Notification Message Methods
    private fun handleNotificationMessage(message: RemoteMessage) {
        val notificationDto = message.notification ?: return

        OzLog.d(logSource, "Notification message received.")

        val notification = parseNotification(notificationDto)
        val notificationManager = NotificationManagerCompat.from(applicationContext)

        notificationManager.notify(this.notificationId, notification)
    }

    private fun parseNotification(notification: RemoteMessage.Notification): Notification {
        // From Android 8 a notification is shown only if this channel already exists.
        return Notification.Builder(applicationContext, getChannelId(notification.channelId))
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setSmallIcon(R.drawable.ic_drareto)
            .setColor(getColor(R.color.red))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(createContentIntent(notification))
            .setAutoCancel(true)
            .build()
    }

    private fun createContentIntent(notification: RemoteMessage.Notification): PendingIntent? {
        // Without a link the notification has no tap action, but auto-cancel still applies.
        if (notification.link == null) {
            return null
        }

        val mainActivityIntent = Intent(applicationContext, MainActivity::class.java)

        mainActivityIntent.putExtra(MainActivity.EXTRA_URL, notification.link.toString())

        // The request code keeps intents from different ids apart, and FLAG_UPDATE_CURRENT gives a
        // notification that replaces another under the same id its own "url" extra. FLAG_IMMUTABLE
        // is required for recent Android targets, and FLAG_ONE_SHOT makes the intent usable only once.
        return PendingIntent.getActivity(
                applicationContext,
                notificationId,
                mainActivityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getChannelId(preferredChannelId: String?): String {
        return if (preferredChannelId.isNullOrBlank()) {
            // Falls back to the default channel when the message names none
            getString(R.string.default_channel_id)
        } else {
            preferredChannelId
        }
    }
    // endregion

    // region Companion Object
    companion object {
        private const val DATA_TASKS = "tasks"
    }
    // endregion
}
