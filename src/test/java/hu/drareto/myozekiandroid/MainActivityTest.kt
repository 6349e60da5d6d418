package hu.drareto.myozekiandroid

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import hu.drareto.myozekiandroid.fragments.ErrorFragment
import hu.drareto.myozekiandroid.fragments.LoadingFragment
import hu.drareto.myozekiandroid.fragments.LogViewFragment
import hu.drareto.myozekiandroid.fragments.WebViewFragment
import hu.drareto.myozekiandroid.viewmodels.MainActivityViewModel
import hu.drareto.myozekiandroid.workers.AppInitDownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainActivityTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val fragment: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)
    private val webView get() = fragment!!.requireView().findViewById<WebView>(R.id.web_view)
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun releaseConfigDownload() {
        val work = workManager.getWorkInfosByTag(AppInitDownloadWorker::class.java.name).get().last()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR_$code"
    }

    @Test
    fun withoutConfigItLoadsItAndOpensTheWebView() {
        start()
        assertTrue(fragment is LoadingFragment)
        releaseConfigDownload()
        waitFor("web view") { fragment is WebViewFragment }
        assertEquals("${server.baseUrl}/web", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("127.0.0.1:${server.port}"), server.appInitHosts)
    }

    @Test
    fun withValidConfigItOpensTheWebViewAtOnce() {
        storeConfig()
        start()
        assertTrue(fragment is WebViewFragment)
        assertEquals("${server.baseUrl}/web", shadowOf(webView).lastLoadedUrl)
        assertTrue(server.appInitHosts.isEmpty())
    }
}
