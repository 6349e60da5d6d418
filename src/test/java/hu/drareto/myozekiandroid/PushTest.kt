/*
 * Covers the delivery paths besides HTTP polling. These are the UDP client service, whose pings
 * let the server push a datagram, and Firebase data messages whose tasks field uploads the
 * location and logs, stored until location permission is granted. They also cover Firebase
 * notification payloads, token refresh and deleted messages, which reach the server only when
 * logged in, and MainActivity starting the UDP client when both Firebase and UDP are enabled.
 * Messages are built as RemoteMessage bundles and passed straight to onMessageReceived on a
 * freshly created service.
 */
package hu.drareto.myozekiandroid

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import hu.drareto.myozekiandroid.services.MyFirebaseMessagingService
import hu.drareto.myozekiandroid.services.NotificationDownloadService
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.TaskManagerActivity
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * A fixed GPS fix; the upload test checks that its latitude, longitude and provider reach the
     * server.
     */
    private val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 47.5
        longitude = 19.04
        accuracy = 12f
        time = 1_700_000_000_000
    }

    private fun messagingService() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Every pair becomes a string extra. Keys prefixed gcm.n. are the notification fields that
     * RemoteMessage reads; other keys such as tasks form the data payload.
     */
    private fun message(vararg pairs: Pair<String, String>) = RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    private fun knowLocation() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        // An enabled provider with a last known location lets the app obtain a fix without waiting
        // for updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    @Test
    fun theUdpClientPingsTheServerAndItsDatagramBringsTheNotification() {
        val user = login()
        // The first download stores these delivery settings, with a short ping interval, before
        // the service starts.
        server.delivery = server.delivery.copy(udpClientEnabled = true, udpPingInterval = 1)
        NotificationDownloadWorker.schedule(app)
        waitFor("configuration") { workFinished("NotificationDownload") }
        val service = Robolectric.buildService(NotificationDownloadService::class.java).create().startCommand(0, 1)
        // udpAddress is set once the server has received a ping. Only then can adding n1 push a
        // datagram that brings the notification.
        waitFor("ping") { user.udpAddress != null }

        server.addNotification(user, entry("n1", "news"))
        waitFor("notification") { titles() == listOf("Title n1") }
        service.destroy()
    }

    @Test
    fun aDataMessageWithTwoTasksUploadsTheLocationAndBothLogs() {
        val user = login()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        knowLocation()
        // tasks is a semicolon-separated list. Here it asks for one location upload and for both
        // the App and Web logs.
        messagingService().onMessageReceived(message("tasks" to "uploadLocation;uploadLog"))
        waitFor("uploads") { user.locations.size == 1 && user.logs.keys == setOf("App", "Web") }
        val uploaded = user.locations.single()
        assertEquals(listOf(47.5, 19.04), listOf(uploaded.latitude, uploaded.longitude))
        assertEquals(LocationManager.GPS_PROVIDER, uploaded.provider)
    }

    @Test
    fun withoutPermissionTheLocationTaskIsStoredAndMainActivityAsksThenRunsIt() {
        val user = login()
        knowLocation()
        // Android answers a second permission request at once while the first is open
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messagingService().onMessageReceived(message("tasks" to "uploadLocation"))
        // Without location permission, the task is stored instead of run.
        assertEquals(listOf("uploadLocation"), TaskManagerActivity(app).getStoredTasks())
        waitFor("permission request") {
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
        }
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Robolectric shows no dialog, so the grant is applied and the result delivered by hand.
        // The stored task must then run and be removed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitFor("location upload") { user.locations.size == 1 }
        assertTrue(TaskManagerActivity(app).getStoredTasks().isEmpty())
    }

    @Test
    fun withFcmOnButNoPlayServicesMainActivityStartsTheUdpClient() {
        login()
        server.delivery = server.delivery.copy(fcmClientEnabled = true, udpClientEnabled = true)
        NotificationDownloadWorker.schedule(app)
        waitFor("configuration") { workFinished("NotificationDownload") }
        // Binding with no flags connects only to a running service
        shadowOf(app).declareComponentUnbindable(ComponentName(app, NotificationDownloadService::class.java))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("udp client") { shadowOf(app).peekNextStartedService()?.component?.className == NotificationDownloadService::class.java.name }
    }

    @Test
    fun aNotificationPayloadShowsOnItsChannelOrTheDefaultOne() {
        val service = messagingService()
        // A notification payload on the chat channel; the tap intent carries the link as its url
        // extra.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.android_channel_id" to "chat", "gcm.n.link" to "${server.baseUrl}/web/index.php?n=1"))
        val shown = notifications().single()
        assertEquals("chat", shown.channelId)
        assertEquals("${server.baseUrl}/web/index.php?n=1", shadowOf(shown.contentIntent).savedIntent.getStringExtra("url"))
        // The next one of the same service replaces it, and a tap opens the new link
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Next", "gcm.n.link" to "${server.baseUrl}/web/index.php?n=2"))
        assertEquals("${server.baseUrl}/web/index.php?n=2", shadowOf(notifications().single().contentIntent).savedIntent.getStringExtra("url"))

        // A payload without a channel id is expected on the "default" channel.
        messagingService().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Plain"))
        assertEquals(listOf("default"), notifications().filter { it.extras.getString("android.title") == "Plain" }.map { it.channelId })
    }

    @Test
    fun aNewTokenAndDeletedMessagesReachTheServerOnlyWhenLoggedIn() {
        // Before login, the token is stored locally, but neither token-upload nor download work is
        // enqueued.
        messagingService().apply { onNewToken("token-0"); onDeletedMessages() }
        assertEquals("token-0", ProductInfo(app).deviceToken)
        assertTrue(workManager.getWorkInfosForUniqueWork("FcmTokenUpload").get().isEmpty())
        assertTrue(workManager.getWorkInfosForUniqueWork("NotificationDownload").get().isEmpty())

        val user = login()
        server.addNotification(user, entry("n1", "news"))
        messagingService().apply { onNewToken("token-1"); onDeletedMessages() }
        waitFor("token upload and download") { user.fcmTokens == listOf("token-1") && titles() == listOf("Title n1") }
    }
}
