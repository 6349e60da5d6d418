/*
 * Base class for Robolectric tests. Before each test it starts a StubServer with two channels,
 * clears a static FileProvider cache and sets up a test WorkManager; after each test it stops the
 * server. Helpers build channel and notification entries, store the app config, log a user in,
 * read the posted notifications and wait on the main looper.
 */
package hu.drareto.myozekiandroid

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.workers.data.AppInitResponse
import hu.drareto.myozekiandroid.workers.data.NotificationChannelEntry
import hu.drareto.myozekiandroid.workers.data.NotificationEntry
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.StubServer

/**
 * Starts the stub server and a test WorkManager for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val workManager get() = WorkManager.getInstance(app)

    @Before
    fun startServer() {
        server = StubServer().start()
        server.channels.add(channel("news"))
        server.channels.add(channel("chat"))
        // FileProvider keeps the folders of the first test's device in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so enqueued
        // work needs no background threads in the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopServer() = server.stop()

    fun channel(id: String) = NotificationChannelEntry(id, "Channel $id", NotificationManager.IMPORTANCE_HIGH, true, false, "About $id", false, 0, true)

    fun entry(id: String, channelId: String) = NotificationEntry(id, channelId, 1_700_000_000_000, "Title $id", "Content $id", "${server.baseUrl}/web/index.php?n=$id")

    /** A valid app config of the stub, as the app init download stores it. */
    fun storeConfig() {
        // Points the web and notification URLs at the stub server, with a time one hour from now
        // as the third value.
        AppConfig.from(app).update(AppInitResponse("${server.baseUrl}/web", "${server.baseUrl}/notification", System.currentTimeMillis() + 3_600_000))
    }

    fun login(apiKey: String = "api-key-1"): StubServer.User {
        // The config is stored first, so workers started after login find the service URLs.
        storeConfig()
        UserInfo(app).login(apiKey, "private-key")
        return server.addUser(apiKey)
    }

    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Sorted so tests can compare titles regardless of posting order.
     */
    fun titles() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }.sortedBy { it }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until [condition] holds, for at most ten seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms, and each pass idles the main looper first so tasks posted to it run
        // before the condition is checked.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * Returns false for a name with no work, so a job that was never scheduled doesn't count as
     * finished.
     */
    fun workFinished(name: String) = workManager.getWorkInfosForUniqueWork(name).get().let { works -> works.isNotEmpty() && works.all { it.state.isFinished } }
}
