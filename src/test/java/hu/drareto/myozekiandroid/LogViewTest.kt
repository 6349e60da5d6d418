/*
 * Drives the log viewer inside MainActivity under Robolectric. Starting the log URL in the web
 * view shows the App log, with messages logged before and after opening each appearing once. The
 * download button writes the log into Downloads and posts a "File saved" notification. A viewer
 * whose view is destroyed stops its polling coroutines and shows the log live again when it comes
 * back. Saving a tab named NoFile ends with a "File could not be saved" notification.
 */
package hu.drareto.myozekiandroid

import android.app.Notification
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import hu.drareto.myozekiandroid.fragments.LogViewTabItemFragment
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class LogViewTest : AppTest() {
    private fun startActivity(): MainActivity {
        // A stored config lets the activity open its web view at once instead of waiting for a
        // config download.
        storeConfig()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun lines(activity: MainActivity): List<String> {
        val layout = activity.findViewById<LinearLayout>(R.id.log_layout)
        // Each child of the log layout is expected to be a TextView holding one log line.
        return (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun theAppTabShowsTheLogLiveAndSavesIt() {
        val source = OzLogSourceApp.addReference("LogViewTest")
        val activity = startActivity()
        OzLog.i(source, "logged before the viewer opened")
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // Calls onPageStarted directly with the request=displayandroidlog URL, as the WebView
        // would on navigation; this swaps the log viewer into the activity.
        shadowOf(webView).webViewClient.onPageStarted(webView, "${server.baseUrl}/web/index.php?owpn=x&request=displayandroidlog", null)
        waitFor("earlier message") { lines(activity).any { it.endsWith("I/LogViewTest: logged before the viewer opened") } }
        OzLog.w(source, "logged while open")
        waitFor("live message") { lines(activity).any { it.endsWith("W/LogViewTest: logged while open") } }
        // The earlier message must appear exactly once, so the live feed may not repeat a line
        // already shown from the cache.
        assertEquals(1, lines(activity).count { it.endsWith("logged before the viewer opened") })

        activity.findViewById<View>(R.id.download_log).performClick()
        // The saved file is named Log_ plus the tab name, here App.
        val saved = File(Environment.getExternalStorageDirectory(), "Download/Log_App.txt")
        waitFor("saved notification") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "File saved" } }
        val text = saved.readText()
        assertTrue(text, text.contains("I/LogViewTest: logged before the viewer opened\n"))
        assertTrue(text, text.contains("W/LogViewTest: logged while open\n"))
    }

    @Test
    fun aViewerWhoseViewIsGoneStopsPolling() {
        val activity = startActivity()
        val viewer = LogViewTabItemFragment.newInstance("App")
        // commitNow puts the viewer in place synchronously, so the next log message reaches a live
        // view.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainerView, viewer).commitNow()
        OzLog.i(OzLogSourceApp.addReference("LogViewTest"), "live")
        waitFor("live message") { lines(activity).any { it.endsWith("I/LogViewTest: live") } }
        // addToBackStack keeps the fragment instance but destroys its view. commit is
        // asynchronous, so idle() must run before the check.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainerView, Fragment()).addToBackStack(null).commit()
        idle()
        // Once the view is gone, no child job of the fragment's lifecycleScope may still be
        // active.
        assertTrue(viewer.lifecycleScope.coroutineContext.job.children.none { it.isActive })
        // Back on screen, it shows the log live again
        activity.supportFragmentManager.popBackStack()
        OzLog.i(OzLogSourceApp.addReference("LogViewTest"), "back")
        waitFor("message after return") { lines(activity).any { it.endsWith("I/LogViewTest: back") } }
    }

    @Test
    fun withoutAFileConsumerTheSaveFails() {
        val activity = startActivity()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainerView, LogViewTabItemFragment.newInstance("NoFile")).commitNow()
        activity.findViewById<View>(R.id.download_log).performClick()
        waitFor("failure notification") {
            notifications().any { it.extras.getString(Notification.EXTRA_TEXT) == "Log_NoFile.txt" && it.extras.getString(Notification.EXTRA_TITLE) == "File could not be saved" }
        }
    }
}
