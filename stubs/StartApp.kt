/*
 * The README's start: stands in for Android, the app's host. It runs MainActivity under Robolectric
 * as Android would (create, start, resume, its work let run) against StubServer, and prints what it
 * shows. It does the host's part only and checks nothing: it is not a test.
 */
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import hu.drareto.myozekiandroid.MainActivity
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.utils.log.OzSystemLogger
import hu.drareto.myozekiandroid.workers.AppInitDownloadWorker
import hu.drareto.myozekiandroid.workers.data.NotificationChannelEntry
import hu.drareto.myozekiandroid.workers.data.NotificationEntry
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Robolectric runs posted main-thread tasks only when idled here, unlike Android's
            // main looper, which runs them on its own when due.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val server = StubServer().start()
        server.channels.add(NotificationChannelEntry("news", "News", NotificationManager.IMPORTANCE_HIGH, true, false, "News", false, 0, true))
        val user = server.addUser("demo-api-key")
        server.addNotification(user, NotificationEntry("1", "news", System.currentTimeMillis(), "Welcome", "Hello from the server", "/index.php?owpn=page_chat_home"))
        server.delivery = server.delivery.copy(httpPollingEnabled = true)
        // SynchronousExecutor runs each worker on the calling thread, unlike WorkManager's default
        // configuration, which uses a background thread pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)?.javaClass?.simpleName }
        println("Screen: ${screen()}")
        // The host says the network is there
        WorkManager.getInstance(app).getWorkInfosByTag(AppInitDownloadWorker::class.java.name).get().forEach {
            // The test driver marks constraints met by hand, where WorkManager on a device waits
            // for the system to report them.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        runUntil { screen() == "WebViewFragment" }
        val webView = activity.findViewById<WebView>(R.id.web_view)
        println("Screen: ${screen()}, web view URL: ${shadowOf(webView).lastLoadedUrl}")

        // The page logs the user in through its JavaScript interface
        val ozWebView = shadowOf(webView).getJavascriptInterface("ozWebView")
        ozWebView.javaClass.getMethod("login", String::class.java, String::class.java).invoke(ozWebView, "demo-api-key", "demo-private-key")
        val notificationManager = shadowOf(app.getSystemService(NotificationManager::class.java))
        runUntil { notificationManager.allNotifications.isNotEmpty() }
        notificationManager.allNotifications.forEach {
            println("Notification on '${it.channelId}': ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        println("App log:")
        OzSystemLogger.getFileConsumerCache(OzLogSourceApp.source).forEach { println("  $it") }
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
