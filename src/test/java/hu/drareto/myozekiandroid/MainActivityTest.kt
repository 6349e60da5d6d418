/*
 * Runs MainActivity under Robolectric against the AppTest server and checks which screen it shows
 * in its single fragment container: loading, web view, error or log viewer. It also checks how its
 * WebViewClient and WebChromeClient handle links, downloads, load errors, shares and file
 * choosers, and how the page's ozWebView JavaScript interface logs in and out. The tests stand in
 * for the WebView by calling client callbacks directly, then call idle() so posted work runs
 * before they assert. The helper properties are re-evaluated on every access because the activity
 * replaces fragments.
 */
package hu.drareto.myozekiandroid

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class MainActivityTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val fragment: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)
    /**
     * Looked up from whatever fragment is current, so after a swap it is the new fragment's
     * WebView. It fails if the container is empty or the fragment has no view.
     */
    private val webView get() = fragment!!.requireView().findViewById<WebView>(R.id.web_view)
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    private fun releaseConfigDownload() {
        // The config download stays queued until its constraints are met. This marks them met for
        // the last AppInitDownloadWorker work listed, so that download runs.
        val work = workManager.getWorkInfosByTag(AppInitDownloadWorker::class.java.name).get().last()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    /**
     * A minimal main-frame GET request, the kind the WebView hands to its client callbacks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A WebResourceError carrying the given code, with a description in net::ERR_ form.
     */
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
        // The first config download is expected to go to 127.0.0.1. The timeout test below expects
        // the next one to go to localhost.
        assertEquals(listOf("127.0.0.1:${server.port}"), server.appInitHosts)
    }

    @Test
    fun withValidConfigItOpensTheWebViewAtOnce() {
        storeConfig()
        start()
        assertTrue(fragment is WebViewFragment)
        assertEquals("${server.baseUrl}/web", shadowOf(webView).lastLoadedUrl)
        // With a stored config, the activity makes no app-init request at all.
        assertTrue(server.appInitHosts.isEmpty())
    }

    /**
     * Gives the active network internet capability over Wi-Fi. With it, the error screen shows
     * back-to-home; without it (see withoutNetworkTheErrorOffersOnlyRetry), that button is hidden.
     */
    private fun networkUp() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @Test
    fun aLoadErrorShowsTheErrorAndRetryReloads() {
        storeConfig()
        networkUp()
        start()
        val url = "${server.baseUrl}/web/index.php?owpn=page_chat_home"
        // The page is started before the error arrives, and retry is expected to reload exactly
        // this URL.
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request(url), error(WebViewClient.ERROR_CONNECT))
        idle()
        val errorView = fragment!!.requireView()
        assertTrue(fragment is ErrorFragment)
        assertEquals(View.VISIBLE, errorView.findViewById<View>(R.id.back_to_home).visibility)
        errorView.findViewById<View>(R.id.retry).performClick()
        idle()
        assertTrue(fragment is WebViewFragment)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linksInsideTheBaseUrlStayInTheWebViewAndOthersGoToOtherApps() {
        storeConfig()
        start()
        // false means the WebView loads the link itself. true means the activity handled it: a web
        // link by starting ACTION_VIEW, a mailto link by starting ACTION_SENDTO.
        assertTrue(!client.shouldOverrideUrlLoading(webView, request("${server.baseUrl}/web/index.php?owpn=page2")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:someone@example.org")))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pageDownloadsGoToTheDownloadManagerAndDataUrlsAreSavedIntoDownloads() {
        storeConfig()
        start()
        // The arguments are URL, user agent, content disposition, MIME type and a content length
        // of 10.
        shadowOf(webView).downloadListener.onDownloadStart("${server.baseUrl}/web/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10)
        val downloads = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(Uri.parse("${server.baseUrl}/web/files/report.pdf"), shadowOf(downloads.getRequest(0)).uri)

        val ozWebView = shadowOf(webView).getJavascriptInterface("ozWebView")
        // Called by reflection because the interface object's class is not visible here. The data
        // URL's decoded content must end up as the text of Download/hello.txt.
        ozWebView.javaClass.getMethod("downloadDataUrl", String::class.java, String::class.java).invoke(ozWebView, "data:text/plain;base64,aGVsbG8=", "hello.txt")
        waitFor("saved notification") { notifications().any { it.extras.getString("android.title") == "File saved" } }
        assertEquals("hello", java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download/hello.txt").readText())
    }

    @Test
    fun withoutNetworkTheErrorOffersOnlyRetry() {
        storeConfig()
        start()
        // networkUp is not called here, so the error screen is expected to hide back-to-home and
        // offer only retry.
        client.onReceivedError(webView, request("${server.baseUrl}/web"), error(WebViewClient.ERROR_CONNECT))
        idle()
        assertTrue(fragment is ErrorFragment)
        assertEquals(View.GONE, fragment!!.requireView().findViewById<View>(R.id.back_to_home).visibility)
    }

    @Test
    fun aTimeoutFetchesTheConfigFromTheSecondUrl() {
        storeConfig()
        networkUp()
        start()
        // A timeout with the network up does not show the error screen. The activity returns to
        // loading and fetches the config again, this time from localhost.
        client.onReceivedError(webView, request("${server.baseUrl}/web"), error(WebViewClient.ERROR_TIMEOUT))
        idle()
        assertTrue(fragment is LoadingFragment)
        releaseConfigDownload()
        waitFor("web view") { fragment is WebViewFragment }
        assertEquals(listOf("localhost:${server.port}"), server.appInitHosts)
    }

    @Test
    fun anIntentUrlInsideTheBaseUrlLoadsInTheWebViewAndOneOutsideGoesToAnotherApp() {
        storeConfig()
        val inside = "${server.baseUrl}/web/index.php?n=1"
        // An EXTRA_URL inside the base URL is loaded in the WebView. A later newIntent with an
        // outside URL starts an ACTION_VIEW for it instead.
        start(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, inside))
        assertEquals(inside, shadowOf(webView).lastLoadedUrl)
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, "https://example.org/page"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/page", started.dataString)
    }

    @Test
    fun sharedTextOpensTheChatPageAndRunsTheShareScriptWhenItHasLoaded() {
        storeConfig()
        // A plain-text ACTION_SEND makes the activity load the chat home page.
        start(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there"))
        val chat = "${server.baseUrl}/web/index.php?owpn=page_chat_home"
        assertEquals(chat, shadowOf(webView).lastLoadedUrl)
        client.onPageStarted(webView, chat, null)
        client.onPageCommitVisible(webView, chat)
        val install = shadowOf(webView).lastEvaluatedJavascript
        // The script injected on onPageCommitVisible must have balanced brackets. The expected
        // pair counts ( and {, the actual pair counts ) and }, and the script itself is the
        // failure message.
        assertEquals(install, install.count { it == '(' } to install.count { it == '{' }, install.count { it == ')' } to install.count { it == '}' })
        client.onPageFinished(webView, chat)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // Only after onPageFinished does the share script run, passing the text double-quoted
        // after 'shareText'.
        assertTrue(script, script.contains("'shareText',\"hello there\""))
    }

    @Test
    fun aSharedFileAnswersThePagesNextFileChooser() {
        storeConfig()
        val file = Uri.parse("content://some.provider/photo.jpg")
        start(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, file))
        val chat = shadowOf(webView).lastLoadedUrl
        client.onPageStarted(webView, chat, null)
        client.onPageFinished(webView, chat)
        // After the page finishes, a 'shareFile' script runs, and the next file chooser call is
        // answered with the shared URI.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'shareFile'"))
        var chosen: List<Uri>? = null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it.toList() }, chooserParams("*/*"))
        assertEquals(listOf(file), chosen)
    }

    /**
     * FileChooserParams with fixed answers; only the accept type varies between calls.
     */
    private fun chooserParams(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The device's WebView answers parseResult with the picked Uri; Robolectric has no WebView. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun theImageChooserAnswersWithThePickedImageOrElseWithTheCameraPhoto() {
        storeConfig()
        // A fake camera activity, so that ACTION_IMAGE_CAPTURE resolves to something.
        val camera = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera)
        start()
        // Opens the chooser twice. The first result carries a gallery URI; the second carries no
        // intent at all.
        val answers = listOf(Intent().setData(Uri.parse("content://gallery/photo.jpg")), null).map { answer ->
            var chosen: List<Uri>? = null
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it.toList() }, chooserParams("image/*"))
            // Delivers RESULT_OK for the intent the activity last started for a result.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, answer)
            chosen!!.single().toString()
        }
        assertEquals("content://gallery/photo.jpg", answers[0])
        // With no data in the result, the answer is expected to be a file URI under
        // cacheDir/ImageCapture.
        assertTrue(answers[1], answers[1].startsWith("file:" + app.cacheDir.resolve("ImageCapture")))
    }

    @Test
    fun aLoginFromThePageStartsDeliveryAndItsNotificationIsShown() {
        storeConfig()
        val user = server.addUser("api-key-1")
        server.addNotification(user, entry("n1", "news"))
        // With HTTP polling enabled, a login is expected both to download at once and to enqueue
        // the periodic NotificationDownloadSchedule work.
        server.delivery = server.delivery.copy(httpPollingEnabled = true)
        start()
        val ozWebView = shadowOf(webView).getJavascriptInterface("ozWebView")
        ozWebView.javaClass.getMethod("login", String::class.java, String::class.java).invoke(ozWebView, "api-key-1", "pem")
        waitFor("notification") { titles() == listOf("Title n1") }
        waitFor("polling") { workManager.getWorkInfosForUniqueWork("NotificationDownloadSchedule").get().isNotEmpty() }
    }

    @Test
    fun aStoredFirebaseConfigStartsFirebaseAndALogoutFromThePageStopsItAndClearsTheNotifications() {
        val user = login()
        // A google-services.json-shaped document whose package_name is this app's. After start,
        // FirebaseApp is expected to carry its project_id.
        val googleServices = """{"project_info":{"project_number":"123456","project_id":"test-project"},
            "client":[{"client_info":{"mobilesdk_app_id":"1:123456:android:abc","android_client_info":{"package_name":"${app.packageName}"}},
            "api_key":[{"current_key":"AIzaTestKey"}]}]}"""
        server.delivery = server.delivery.copy(fcmClientEnabled = true, googleServicesJson = googleServices)
        server.addNotification(user, entry("n1", "news"))
        // The download runs before start(), fetching the delivery settings and n1. start() then
        // finds the Firebase configuration, as the next assertion expects.
        hu.drareto.myozekiandroid.workers.NotificationDownloadWorker.schedule(app)
        waitFor("download") { workFinished("NotificationDownload") && titles().size == 1 }
        start()
        assertEquals("test-project", com.google.firebase.FirebaseApp.getInstance().options.projectId)

        // Starting the logout page with justloggedout=true makes the activity clear the
        // notifications, delete the Firebase apps and log the user out.
        client.onPageStarted(webView, "${server.baseUrl}/web/index.php?owpn=page_authentication_logout&justloggedout=true", null)
        waitFor("logout") { notifications().isEmpty() && com.google.firebase.FirebaseApp.getApps(app).isEmpty() }
        assertTrue(!hu.drareto.myozekiandroid.utils.UserInfo(app).isLoggedIn())
    }

    @Test
    fun theLogViewUrlOpensTheLogViewer() {
        storeConfig()
        start()
        client.onPageStarted(webView, "${server.baseUrl}/web/index.php?owpn=x&request=displayandroidlog", null)
        idle()
        assertTrue(fragment is LogViewFragment)
    }

    @Test
    fun theBackKeyGoesBackInTheWebView() {
        storeConfig()
        start()
        val page = "${server.baseUrl}/web/index.php?owpn=page2"
        // Two history entries make canGoBack true. After onPageFinished, the view model's
        // webViewCanGoBack mirrors it. The back key is then consumed and goBack is called exactly
        // once.
        shadowOf(webView).pushEntryToHistory("${server.baseUrl}/web")
        shadowOf(webView).pushEntryToHistory(page)
        client.onPageStarted(webView, page, null)
        client.onPageFinished(webView, page)
        val viewModel = ViewModelProvider(activity)[MainActivityViewModel::class.java]
        assertTrue(viewModel.webViewCanGoBack)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }
}
