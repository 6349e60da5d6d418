/*
 * Exercises the notification workers against the AppTest server. It covers the failed output of
 * the config download, a bodiless HTTP error from sendRequest, notifications shown on their
 * channels, cancellation of those viewed elsewhere, dismissed or tapped notifications reported as
 * viewed, and periodic polling. The WorkManager test driver releases constraints and period
 * delays, and waitFor polls until the work has finished and its effects are visible.
 */
package hu.drareto.myozekiandroid

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import hu.drareto.myozekiandroid.workers.AppInitDownloadWorker
import hu.drareto.myozekiandroid.workers.NotificationDownloadScheduleWorker
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import hu.drareto.myozekiandroid.utils.http.HttpDownloadRequest
import hu.drareto.myozekiandroid.utils.http.sendRequest
import kotlinx.coroutines.runBlocking

class NotificationDownloadTest : AppTest() {
    private fun download() {
        // Each call enqueues a fresh one-off download and waits for the NotificationDownload work
        // to finish.
        NotificationDownloadWorker.schedule(app)
        waitFor("download") { workFinished("NotificationDownload") }
    }

    @Test
    fun anErrorAnswerToTheConfigDownloadIsThrownByParseData() {
        // The server refuses app init with 503. The work ends FAILED, and parseData turns its
        // output back into an IOException.
        server.appInitError = 503
        val id = AppInitDownloadWorker.schedule(app, false)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitFor("config download") { workManager.getWorkInfoById(id).get().state.isFinished }
        val work = workManager.getWorkInfoById(id).get()
        assertEquals(WorkInfo.State.FAILED, work.state)
        val error = assertThrows(IOException::class.java) { AppInitDownloadWorker.parseData(work.outputData) }
        assertEquals("App init refused.", error.message)

        // An error answer with no body still fails with its code
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A response length of -1 tells HttpServer to send no body, so the error text can only
        // come from the status code.
        bare.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        bare.start()
        val bareError = assertThrows(IOException::class.java) { runBlocking { sendRequest(HttpDownloadRequest("http://127.0.0.1:${bare.address.port}/")) } }
        bare.stop(0)
        assertEquals("HTTP 503", bareError.message)
    }

    @Test
    fun downloadsShowNewNotificationsOnTheirChannelsAndCancelThoseViewedElsewhere() {
        val user = login()
        server.addNotification(user, entry("n1", "news"))
        server.addNotification(user, entry("n2", "chat"))
        download()
        assertEquals(listOf("Title n1", "Title n2"), titles())
        assertEquals(setOf("news", "chat"), notifications().map { it.channelId }.toSet())
        assertEquals("Channel chat", app.getSystemService(NotificationManager::class.java).getNotificationChannel("chat").name)

        // Marked viewed on the server side, so the next download must cancel n1's notification.
        user.viewed.add("n1")
        download()
        assertEquals(listOf("Title n2"), titles())
    }

    @Test
    fun aTappedOrDismissedNotificationReachesTheServerAsViewed() {
        val user = login()
        server.addNotification(user, entry("n1", "news"))
        server.addNotification(user, entry("n2", "news"))
        download()
        // Sorting by title makes first n1 and second n2.
        val (first, second) = notifications().sortedBy { it.extras.getString("android.title") }

        // Broadcasts the dismiss intent directly, as the system would when the user swipes the
        // notification away.
        shadowOf(first.deleteIntent).savedIntent.let { app.sendBroadcast(it) }
        waitFor("dismissed one viewed") { "n1" in user.viewed }

        val tap: Intent = shadowOf(second.contentIntent).savedIntent
        // The tap intent opens MainActivity, which is expected to report n2 viewed, clear the
        // notifications and load the entry's URL.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitFor("tapped one viewed") { "n2" in user.viewed && notifications().isEmpty() }
        val webView = activity.findViewById<android.webkit.WebView>(R.id.web_view)
        assertEquals(entry("n2", "news").url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pollingRunsTheDownloadAgainAfterItsInterval() {
        val user = login()
        NotificationDownloadScheduleWorker.schedule(app, 900)
        // The first poll runs at once and finds nothing. setPeriodDelayMet then triggers the next
        // period, which finds n1.
        waitFor("first poll") { workFinished("NotificationDownload") }
        assertTrue(notifications().isEmpty())

        server.addNotification(user, entry("n1", "news"))
        val poll = workManager.getWorkInfosForUniqueWork(NotificationDownloadScheduleWorker.WORK_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(poll.id)
        waitFor("second poll") { titles() == listOf("Title n1") }
    }
}
