/*
 * Hosts the app's web front end in a WebView and bridges it to Android: navigation, downloads,
 * file and camera uploads, geolocation prompts, popup windows and login state. onCreate puts the
 * last visited in-app URL into MainActivityViewModel and registers the activity-result launchers.
 * onViewCreated wires the WebView and the view-model observers, and onViewStateRestored then loads
 * or restores the page. Text and files shared into the app become jobs in WebViewJobManager plus a
 * JavaScript event dispatched on the chat page, and the page calls back through the ozWebView
 * JavaScript interface. URLs starting with baseUrl stay in the WebView, while others are handed to
 * external apps.
 */
package hu.drareto.myozekiandroid.fragments

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.fragments.webviewjob.WebViewJobExecuteJS
import hu.drareto.myozekiandroid.fragments.webviewjob.WebViewJobManager
import hu.drareto.myozekiandroid.fragments.webviewjob.WebViewJobType
import hu.drareto.myozekiandroid.fragments.webviewjob.WebViewJobUploadFiles
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.utils.EventGui
import hu.drareto.myozekiandroid.utils.FileManager
import hu.drareto.myozekiandroid.utils.NotificationUtils
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.http.HttpClient
import hu.drareto.myozekiandroid.utils.http.HttpDownloadRequest
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSource
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.utils.log.OzLogSourceWeb
import hu.drareto.myozekiandroid.utils.log.OzSystemLogger
import hu.drareto.myozekiandroid.viewmodels.MainActivityViewModel
import hu.drareto.myozekiandroid.viewmodels.data.MyDestination

import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each fragment instance owns one WebView. The clients, download listener and observers are
 * fields, so they already exist when onViewCreated attaches them.
 */
@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled", "RequiresFeature")
class WebViewFragment : Fragment(R.layout.fragment_webview) {
  companion object {
    /**
     * SharedPreferences file and key: saveWebViewUrl writes the last visited URL here and
     * loadWebViewUrl reads it back.
     */
    private const val PREF_NAME = "WebViewFragment"
    private const val PREF_KEY_LAST_VISITED_URL = "lastVisitedUrl"
    
    /**
     * Paths appended to baseUrl. Shared text and files are delivered on the chat home page, and
     * the logout path carries the justloggedout flag that onPageStarted reacts to.
     */
    private const val PAGE_CHAT_HOME = "/index.php?owpn=page_chat_home"
    private const val PAGE_LOGOUT = "/index.php?owpn=page_authentication_logout&justloggedout=true"
    
    /**
     * App-side messages go to logSource, and every URL the WebView starts or fails to load goes to
     * logSourceWebView.
     */
    val logSource: OzLogSource = OzLogSourceApp.addReference("WebViewFragment")
    private val logSourceWebView: OzLogSource = OzLogSourceWeb.addReference("WebView")
    
    /**
     * Ends the server session by requesting the logout page outside the WebView. The request
     * carries the WebView's cookies for that URL and the same user agent the WebView sends. A
     * failed request is only logged as a warning, and nothing is thrown to the caller.
     */
    suspend fun logoutFromWebView(context: Context, baseUrl: String) {
      val url = baseUrl.trimEnd(*charArrayOf()) + PAGE_LOGOUT
      val req = HttpDownloadRequest(url)
      req.requestHeaders["User-Agent"] = getUserAgentString(context)
      req.requestHeaders["Cookie"] = CookieManager.getInstance().getCookie(url)
      
      val success = HttpClient.httpRequest(req)
      if (!success) {
        OzLog.w(logSource, "Could not log out user from $baseUrl. ${req.error}")
        return
      }
      
      OzLog.d(logSource, "User logged out from $baseUrl")
    }
    
    /**
     * Reads the default user agent by constructing a throwaway WebView, so it must be called on a
     * thread where Android allows WebViews to be created.
     */
    private fun getUserAgentString(context: Context) =
      getUserAgentString(context, WebView(context).settings.userAgentString)
    
    /**
     * Appends the app name, version name and device id to the given default user agent.
     * setupWebView and logoutFromWebView both go through this, so the WebView and the logout
     * request identify themselves the same way.
     */
    private fun getUserAgentString(context: Context, userAgentDefault: String): String {
      val productInfo = ProductInfo(context)
      val application = context.getString(R.string.app_name)
      val applicationVersion = productInfo.getVersionName()
      val integrationId = productInfo.getDeviceId()
      
      return userAgentDefault.replace("", ")") + " ${application}/${applicationVersion} (${integrationId})"
    }
  }
  
  /**
   * Web root loaded from AppConfig in onCreate. Every check of whether a URL belongs to the app's
   * own site is a startsWith against this value.
   */
  private lateinit var baseUrl: String
  
  private val viewModel: MainActivityViewModel by activityViewModels()
  
  private lateinit var webView: WebView
  
  /**
   * onPageStarted sets isPageStarted and onPageFinished clears it. isPageFinished stays true until
   * the next load starts and tells the share observers that the current page has fully loaded.
   */
  private var isPageStarted = false
  private var isPageFinished = false
  
  /**
   * Holds the WebView's pending file-chooser callback and, when the camera was offered, the file:
   * URI string of the photo it should write. The chooser launcher consumes and clears both.
   */
  private var filePathCallback: ValueCallback<Array<Uri>>? = null
  private var cameraPhotoPath: String? = null
  
  /**
   * Main-thread scope used by downloadDataUrl and cleanupFolderImageCapture, which both move their
   * work to other dispatchers.
   */
  private val scope = CoroutineScope(Dispatchers.Main)
  
  /**
   * Holds work waiting for a later page event. An ExecuteJS job runs in onPageFinished, and an
   * UploadFiles job answers the next file chooser whose accept types are not handled earlier.
   */
  private val jobManager = WebViewJobManager()
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    // baseUrl must be set before loadWebViewUrl runs and before any client callback compares URLs
    // against it.
    baseUrl = AppConfig.from(requireContext().applicationContext).load().browserBaseUrl
    
    // The launchers are registered during onCreate because the Activity Result API requires
    // registration before the fragment is started.
    launcherShowFileChooser = createLauncherShowFileChooser()
    launcherRequestPermission = createLauncherRequestPermission()
    launcherRequestMultiplePermissions = createLauncherRequestMultiplePermissions()
    // Puts the saved URL into the view model, and onViewStateRestored later loads it when there is
    // no saved WebView state.
    loadWebViewUrl()
    cleanupFolderImageCapture()
  }
  
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    
    // LiveData delivers to these observers only once the view lifecycle is started, which is after
    // webView has been assigned below.
    viewModel.webViewGoBackRequest.observe(this.viewLifecycleOwner, this.webViewGoBackRequestObserver)
    viewModel.webViewLoadUrlRequest.observe(this.viewLifecycleOwner, this.webViewLoadUrlRequestObserver)
    viewModel.sharedFiles.observe(this.viewLifecycleOwner, this.sharedFilesObserver)
    viewModel.sharedText.observe(this.viewLifecycleOwner, this.sharedTextObserver)
    
    webView = view.findViewById(R.id.web_view)
    setupWebView(webView)
  }
  
  override fun onDestroyView() {
    super.onDestroyView()
    
    // Releases this view's WebView, and each new view creates its own.
    webView.destroy()
  }
  
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    
    // saveState stores the back/forward history in the bundle. saveWebViewUrl also persists the
    // current URL, so a later launch without a bundle can return to it.
    webView.saveState(outState)
    saveWebViewUrl()
  }
  
  override fun onViewStateRestored(savedInstanceState: Bundle?) {
    super.onViewStateRestored(savedInstanceState)
    
    // Without saved state, the page from loadWebViewUrl is loaded, or baseUrl if the view model
    // has none. With saved state, restoreState brings back the history and current page instead.
    if (savedInstanceState == null) {
      val url = viewModel.webViewUrl ?: baseUrl
      webView.loadUrl(url)
      return
    }
    
    webView.restoreState(savedInstanceState)
  }
  
  private lateinit var launcherShowFileChooser: ActivityResultLauncher<Intent>
  
  private fun createLauncherShowFileChooser(): ActivityResultLauncher<Intent> {
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val uriList = if (result.resultCode == Activity.RESULT_OK) {
        cameraPhotoPath?.takeIf { result.data?.data == null }?.let {
          val uri = Uri.parse(it)
          arrayOf(uri)
        } ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
      } else {
        null
      }
      // Clearing both fields after answering means each WebView request is answered once, and a
      // null answer tells the WebView the chooser was cancelled.
      cameraPhotoPath = null
      filePathCallback?.onReceiveValue(uriList)
      filePathCallback = null
    }
  }
  
  private lateinit var launcherRequestPermission: ActivityResultLauncher<String>
  
  private fun createLauncherRequestPermission(): ActivityResultLauncher<String> {
    // Used only for WRITE_EXTERNAL_STORAGE. A grant does not resume the save that triggered the
    // request, so the page has to start that download again.
    return registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
      if (!isGranted) {
        showText("File download failed due to permission denied.")
      }
    }
  }
  
  private lateinit var launcherRequestMultiplePermissions: ActivityResultLauncher<Array<String>>
  
  private fun createLauncherRequestMultiplePermissions(): ActivityResultLauncher<Array<String>> {
    // Only the ACCESS_COARSE_LOCATION entry answers the pending geolocation prompt; the
    // fine-location result is ignored.
    return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
      for (result in results) {
        when (result.key) {
          ACCESS_COARSE_LOCATION -> webChromeClient.handleResultGeolocationPermissions(result.value)
        }
      }
    }
  }
  
  private val webViewClient = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url.toString()
      // Returning false lets pages under baseUrl load in the WebView. Every other URL is handed to
      // another app while the WebView stays on its current page.
      if (url.startsWith(baseUrl)) {
        return false
      }
      
      // mailto: links go to an email app via ACTION_SENDTO, and any other foreign URL or scheme is
      // opened with ACTION_VIEW.
      if (url.startsWith("mailto:")) {
        val intent = Intent(Intent.ACTION_SENDTO, request.url)
        startActivitySafe(intent, "Email client app not found.")
        return true
      }
      
      val intent = Intent(Intent.ACTION_VIEW, request.url)
      startActivitySafe(intent, "Failed to handle request.")
      return true
    }
    
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      isPageStarted = true
      isPageFinished = false
      
      OzLog.i(logSourceWebView, url)
      
      // The logout page URL carries this flag, so reaching that page also clears the native login
      // through the JavaScript interface object.
      if (url.contains("&justloggedout=true")) {
        jsObjectOzWebView.logout()
      }
      
      // A page requesting the Android log switches to the log screen. Returning before
      // setWebViewUrl keeps this URL from being saved and reopened later.
      if (url.contains("&request=displayandroidlog")) {
        viewModel.navigateTo(MyDestination.LogViewFragment)
        return
      }
      
      viewModel.setWebViewUrl(url)
    }
    
    override fun onPageFinished(view: WebView, url: String) {
      // The wasPageStarted guard makes the work below run once per started load, even if
      // onPageFinished fires again or fires without a preceding onPageStarted.
      val wasPageStarted = isPageStarted
      isPageStarted = false
      isPageFinished = true
      if (!wasPageStarted) return
      
      // The view model's back-navigation flag is refreshed after each completed load.
      viewModel.webViewCanGoBack = view.canGoBack()
      
      // A pending JavaScript job runs once the page has loaded; otherwise all pending jobs are dropped.
      if (jobManager.has(WebViewJobType.ExecuteJS)) {
        // Returning here keeps any UploadFiles job queued so onShowFileChooser can answer from it.
        val execJSJob = jobManager.remove(WebViewJobType.ExecuteJS) as WebViewJobExecuteJS
        view.evaluateJavascript(execJSJob.javascript, null)
        return
      }
      
      // A load without an ExecuteJS job discards queued jobs, so shared files are not handed to a
      // chooser opened later on an unrelated page.
      jobManager.removeAll()
    }
    
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Only main-frame failures are handled, and subresource errors are ignored.
      if (!request.isForMainFrame)
        return
      
      val url = request.url.toString()
      OzLog.e(logSourceWebView, "$url ${error.description}")
      
      // Errors on foreign pages are only logged. Errors on the app's own pages go to the view
      // model with an HTML message naming the URL and the reason.
      if (!url.startsWith(baseUrl))
        return
      
      OzLog.w(logSource, "Web source loading error reported. ${error.description} $url")
      val errorMessageHtml = "The webpage at <b>${request.url}</b> could not be loaded because: ${error.description}"
      
      viewModel.webViewOnErrorReceived(error.errorCode, errorMessageHtml)
    }
    
    override fun onPageCommitVisible(view: WebView?, url: String?) {
      // Runs the installer each time a page becomes visible. The script skips pages that already
      // have the extension, so repeated calls do not add it twice.
      val js: String = jsObjectOzWebView.JSInstallOzWebViewExtension
      view?.evaluateJavascript(js, null)
      
      super.onPageCommitVisible(view, url)
    }
  }
  
  private val webChromeClient = object : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
      // A window.open that is not a dialog is opened externally, using the link under the last hit
      // test or an empty URL if there is none. Returning false tells the WebView that no window
      // was created.
      if (!isDialog) {
        val url = view.hitTestResult.extra ?: ""
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivitySafe(intent, "Failed to handle request.")
        return false
      }
      
      // Dialog popups are refused with a message unless a user gesture started them.
      if (!isUserGesture) {
        showText("Creating new window is not allowed because it is not initiated by user gesture.")
        return false
      }
      
      val newWebView = WebView(requireContext())
      
      // AlertDialog keeps the soft keyboard away unless its view contains a text editor. The
      // hidden EditText provides one, so input fields in the popup page can take typing.
      val contentView = EditText(requireContext())
      contentView.visibility = View.GONE
      
      val layout = LinearLayout(requireContext())
      layout.addView(newWebView)
      layout.addView(contentView)
      
      // Cancelling the dialog destroys the popup's WebView. The dialog clients below cancel it on
      // window.close() and on load errors.
      val dialog = MaterialAlertDialogBuilder(requireContext())
        .setView(layout)
        .setOnCancelListener {
          newWebView.destroy()
        }
        .create()
      
      newWebView.webViewClient = createWebViewClientForDialog(dialog)
      newWebView.webChromeClient = createWebChromeClientForDialog(dialog)
      
      // The popup runs JavaScript and sends the main WebView's user agent, which already includes
      // the app suffix.
      newWebView.settings.javaScriptEnabled = true
      newWebView.settings.userAgentString = this@WebViewFragment.webView.settings.userAgentString
      
      (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
      resultMsg.sendToTarget()
      
      dialog.show()
      
      return true
    }
    
    // Pending geolocation prompt, kept while the location permission request is outstanding.
    private var geolocationRequestOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    
    fun handleResultGeolocationPermissions(isAllowed: Boolean) {
      // Answers the stored prompt at most once, then clears it. retain=false means the decision is
      // not remembered, so later requests prompt again.
      geolocationCallback?.invoke(geolocationRequestOrigin, isAllowed, false)
      geolocationCallback = null
      geolocationRequestOrigin = null
    }
    
    // If coarse location is already granted, the origin is allowed at once. Otherwise the prompt
    // is stored and answered later from the permission launcher or the rationale dialog.
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
      val context = requireContext()
      if (ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        geolocationRequestOrigin = origin
        geolocationCallback = callback
        askAccessLocationPermission()
        return
      }
      callback.invoke(origin, true, false)
    }
    
    override fun onShowFileChooser(
      webView: WebView,
      filePathCallback: ValueCallback<Array<Uri>>,
      fileChooserParams: FileChooserParams,
    ): Boolean {
      // Any earlier chooser that is still pending is answered with null before the new callback is
      // stored, so at most one request stays open.
      this@WebViewFragment.filePathCallback?.onReceiveValue(null)
      this@WebViewFragment.filePathCallback = filePathCallback
      
      val mimeTypes = fileChooserParams.acceptTypes
      // The page requests the camera directly through the custom accept type image/oz-capture.
      // Returning false means no camera app was found or no image file could be created.
      if (mimeTypes.size == 1 && mimeTypes[0] == "image/oz-capture") {
        val intent = createIntentImageCapture() ?: run {
          showText("Could not find default camera app.")
          return false
        }
        return showFileChooser(intent)
      }
      
      if (mimeTypes.size == 1 && mimeTypes[0] == "image/*") {
        val intent = createIntentImageChooser()
        return showFileChooser(intent)
      }
      
      // Files shared to the app are handed over directly instead of opening a chooser.
      if (jobManager.has(WebViewJobType.UploadFiles)) {
        // The field is cleared because this request is answered right here, not through the
        // launcher.
        this@WebViewFragment.filePathCallback = null
        val uploadFilesJob = jobManager.remove(WebViewJobType.UploadFiles) as WebViewJobUploadFiles
        val uris = uploadFilesJob.filePaths.toTypedArray()
        filePathCallback.onReceiveValue(uris)
        return true
      }
      
      // Any other accept types use the WebView's own chooser intent, built from fileChooserParams.
      val intent = fileChooserParams.createIntent()
      return showFileChooser(intent)
    }
  }
  
  // Exposed to the page's JavaScript as window.ozWebView.
  @Suppress("unused")
  private val jsObjectOzWebView = object {
    // JavaScript object literal merged into window.ozWebView, holding a callback list per event
    // name. Names are lower-cased when adding and when dispatching, so dispatchEvent('shareFile')
    // reaches a listener added as 'sharefile'. A callback that throws is logged, and the remaining
    // callbacks still run.
    val ozWebViewExtension = """{
_eventCallbacks: {},
dispatchEvent(eventName, ...eventArgs) {
  eventName = eventName.toLowerCase();
  if (!(eventName in this._eventCallbacks)) {
    console.warn(`No callback registered for event '` + eventName + `'.`);
    return;
  }
  this._eventCallbacks[eventName].forEach(callback => {
    try {
      callback.call(self, ...eventArgs);
    } catch (err) {
      console.error(`Failed to execute callback function in ozWebView. ` + err.message);
    }
  });
},

addEventListener(eventName, callback) {
  eventName = eventName.toLowerCase();
  if (!(eventName in this._eventCallbacks)) {
    this._eventCallbacks[eventName] = [];
  }
  this._eventCallbacks[eventName].push(callback);
},
}"""
    
    // The installer returns early when the injected ozWebView is missing or when addEventListener
    // already exists, so installing twice on one page has no effect.
    val JSInstallOzWebViewExtension: String
      get() = """
                (function() {
                  if (!window.ozWebView) {
                    console.error('Failed to install ozWebView extension. window.ozWebView is undefined.');
                    return;
                  }
                  if (typeof(window.ozWebView.addEventListener) === 'function') {
                    console.warn('ozWebView extension is already installed.');
                    return;
                  }
                  Object.assign(window.ozWebView, $ozWebViewExtension);
                })();""".trimIndent()
    
    // Builds a guarded call of the form name(p1,p2). Params are inserted verbatim, so each must
    // already be a JavaScript literal, such as "'shareFile'" or a JSON-encoded string. A missing
    // function or a thrown error is logged to the page console instead of propagating.
    fun getJSExecuteFunction(name: String, params: Array<String>): String = """
                (function() {
                  try {
                    if (typeof($name) !== 'function') throw new Error('Function does not exist.');
                    $name(${params.joinToString(",")});
                  } catch (err) {
                    console.error(`Failed to execute function '$name'. ` + err.message);
                  }
                })();
            """.trimIndent()
    
    // Methods marked @JavascriptInterface can be called from page script as
    // window.ozWebView.<name>, and the WebView runs them on a background thread rather than the
    // main thread. This one shows non-blank messages as a toast.
    @JavascriptInterface
    fun error(error: String) {
      if (error.isBlank())
        return
      
      showText(error)
    }
    
    @JavascriptInterface
    fun downloadDataUrl(dataUrl: String, fileName: String) {
      if (dataUrl.isBlank())
        return
      
      if (fileName.isBlank())
        return
      
      if (!checkPermissionWriteExternalStorage())
        return
      
      scope.launch(Dispatchers.Default) {
        try {
          val fileUri = saveDataUrl(dataUrl, fileName)
          NotificationUtils.showNotificationFileSaved(requireContext(), fileUri)
        } catch (err: Throwable) {
          OzLog.e(logSource, "Error occurred while saving file $fileName.", err)
          NotificationUtils.showNotificationFileSaveFailed(requireContext(), fileName)
        }
      }
    }
    
    @JavascriptInterface
    fun login(apiKey: String, privateKeyPem: String) {
      if (apiKey.isBlank())
        return
      
      if (privateKeyPem.isBlank())
        return
      
      val context = requireContext()
      val userInfo = UserInfo(context)
      userInfo.login(apiKey, privateKeyPem)
      viewModel.reportUserInfoChanged()
    }
    
    @JavascriptInterface
    fun logout() {
      val context = requireContext()
      val userInfo = UserInfo(context)
      if (!userInfo.isLoggedIn())
        return
      
      userInfo.logout()
      viewModel.reportUserInfoChanged()
    }
  }
  
  private fun createWebViewClientForDialog(dialog: AlertDialog) = object : WebViewClient() {
    // Popup pages log under their own source, which is linked to the main WebView's source through
    // OzSystemLogger.
    private val logSourceWebViewDialog = OzLogSource.getOrCreate("WebViewDialog")
    
    init {
      OzSystemLogger.setReference(logSourceWebViewDialog, logSourceWebView)
    }
    
    // Returning false keeps navigation inside the popup instead of handing it to another app. A
    // disallowed URL stops the load and closes the dialog.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url.toString()
      if (!isUrlAccessEnabled(url)) {
        showText("Dialog window is not enabled for this content.")
        view.stopLoading()
        dialog.cancel()
      }
      return false
    }
    
    private fun isUrlAccessEnabled(url: String) = true
    
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      OzLog.i(logSourceWebViewDialog, url)
    }
    
    // Unlike the main client, this does not check isForMainFrame, so any failing request,
    // including a subresource, closes the dialog.
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      val url = request.url.toString()
      OzLog.e(logSourceWebViewDialog, "$url ${error.description}")
      showText("Error occurred while loading dialog window content.")
      dialog.cancel()
    }
  }
  
  private fun createWebChromeClientForDialog(dialog: AlertDialog) = object : WebChromeClient() {
    // window.close() from the popup cancels the dialog, and the cancel listener then destroys its
    // WebView.
    override fun onCloseWindow(window: WebView) {
      dialog.cancel()
    }
  }
  
  /**
   * setSupportMultipleWindows together with javaScriptCanOpenWindowsAutomatically routes
   * window.open to onCreateWindow. The interface is registered as ozWebView before any page loads,
   * which is why onPageCommitVisible finds window.ozWebView to extend.
   */
  private fun setupWebView(webView: WebView) {
    val context: Context = requireContext().applicationContext
    
    webView.webViewClient = webViewClient
    webView.webChromeClient = webChromeClient
    
    webView.settings.domStorageEnabled = true
    webView.settings.javaScriptEnabled = true
    webView.settings.javaScriptCanOpenWindowsAutomatically = true
    
    webView.settings.userAgentString = getUserAgentString(context, webView.settings.userAgentString)
    webView.settings.setSupportMultipleWindows(true)
    
    webView.addJavascriptInterface(jsObjectOzWebView, "ozWebView")
    webView.setDownloadListener(downloadListener)
    
    WebView.setWebContentsDebuggingEnabled(true)
  }
  
  /**
   * Launches an external activity, turning a missing handler into a log entry and a toast instead
   * of an exception.
   */
  private fun startActivitySafe(intent: Intent, errMessage: String) {
    try {
      requireContext().startActivity(intent)
    } catch (err: ActivityNotFoundException) {
      OzLog.e(logSource, errMessage, err)
      showText(errMessage)
    }
  }
  
  /**
   * Returns true only when the launcher started, which tells the WebView that the callback will be
   * answered from the launcher result.
   */
  private fun showFileChooser(intent: Intent): Boolean {
    return try {
      launcherShowFileChooser.launch(intent)
      true
    } catch (err: ActivityNotFoundException) {
      OzLog.e(logSource, "Failed to open file chooser.", err)
      showText("Failed to open file chooser.")
      false
    }
  }
  
  /**
   * Only downloads under baseUrl are allowed. They are queued with the system DownloadManager into
   * the public Downloads folder, under a name guessed from the URL, Content-Disposition and MIME
   * type, with a notification shown while running and on completion.
   */
  private val downloadListener = DownloadListener { url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long ->
    if (!url.startsWith(baseUrl)) {
      showText("File download is not allowed.")
      return@DownloadListener
    }
    
    val downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val downloadUri = Uri.parse(url)
    val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
    
    val request = DownloadManager.Request(downloadUri)
      .addRequestHeader("User-Agent", userAgent)
      .setMimeType(mimeType)
      .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setTitle(fileName)
      .setDescription(fileName)
    
    downloadManager.enqueue(request)
  }
  
  /**
   * Each observer acts only when getContentIfNotHandled returns content.
   */
  private val webViewGoBackRequestObserver = Observer<EventGui<Unit>> { event ->
    event.getContentIfNotHandled()?.let {
      webView.goBack()
    }
  }
  
  private val webViewLoadUrlRequestObserver = Observer<EventGui<String>> { event ->
    event.getContentIfNotHandled()?.let { url ->
      webView.loadUrl(url)
    }
  }
  
  /**
   * The files wait in an UploadFiles job until the page opens a file chooser, which
   * onShowFileChooser answers with them.
   */
  private val sharedFilesObserver = Observer<EventGui<List<Uri>>> { event ->
    event.getContentIfNotHandled()?.let { uris ->
      jobManager.add(WebViewJobUploadFiles(uris))
      // 'shareFile' is quoted so it arrives as a JavaScript string; the event itself carries no
      // file data.
      val js = jsObjectOzWebView.getJSExecuteFunction("window.ozWebView.dispatchEvent", arrayOf("'shareFile'"))
      
      // The event is dispatched right away on a loaded chat page, otherwise after the chat page has loaded.
      val url = webView.url ?: ""
      val chatHomeUrl = baseUrl.trimEnd(*charArrayOf()) + PAGE_CHAT_HOME
      // Checking isPageFinished avoids running the script on a chat URL that is still loading.
      if (url.startsWith(chatHomeUrl) && isPageFinished) {
        webView.evaluateJavascript(js, null)
      } else {
        jobManager.add(WebViewJobExecuteJS(js))
        webView.loadUrl(chatHomeUrl)
      }
    }
  }
  
  /**
   * Json.encodeToString turns the text into a quoted, escaped string literal, for example a"b
   * becomes "a\"b", so quotes or newlines in shared text cannot break the generated call.
   */
  private val sharedTextObserver = Observer<EventGui<String>> { event ->
    event.getContentIfNotHandled()?.let { text ->
      val js = jsObjectOzWebView.getJSExecuteFunction(
        "window.ozWebView.dispatchEvent",
        arrayOf("'shareText'", Json.encodeToString(text))
      )
      
      // The event is dispatched right away on a loaded chat page, otherwise after the chat page has loaded.
      val url = webView.url ?: ""
      val chatHomeUrl = baseUrl.trimEnd(*charArrayOf()) + PAGE_CHAT_HOME
      if (url.startsWith(chatHomeUrl) && isPageFinished) {
        webView.evaluateJavascript(js, null)
      } else {
        jobManager.add(WebViewJobExecuteJS(js))
        webView.loadUrl(chatHomeUrl)
      }
    }
  }
  
  /**
   * Falls back to baseUrl when no URL is stored, when the stored URL lies outside baseUrl, or when
   * it is the Android-log request. For example, a saved URL of another site becomes baseUrl.
   */
  private fun loadWebViewUrl() {
    val context = requireContext().applicationContext
    val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    var url: String = preferences.getString(PREF_KEY_LAST_VISITED_URL, baseUrl)!!
    if (!url.startsWith(baseUrl))
      url = baseUrl
    
    if (url.contains("&request=displayandroidlog"))
      url = baseUrl
    
    viewModel.setWebViewUrl(url)
  }
  
  /**
   * Persists viewModel.webViewUrl. apply() writes asynchronously, so saving during
   * onSaveInstanceState does not block.
   */
  private fun saveWebViewUrl() {
    val context = requireContext().applicationContext
    val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val preferenceUrlEditor = preferences.edit()
    
    preferenceUrlEditor.putString(PREF_KEY_LAST_VISITED_URL, viewModel.webViewUrl)
    preferenceUrlEditor.apply()
  }
  
  /**
   * Returns true when writing may proceed, and no permission is checked above API 29. Otherwise a
   * missing grant starts either the rationale dialog or the system request and returns false,
   * which abandons the current save.
   */
  private fun checkPermissionWriteExternalStorage(): Boolean {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      return true
    }
    
    val context = requireContext()
    val permission = WRITE_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(permission)) {
        showDialogGrantPermissionWriteExternalStorage()
      } else {
        launcherRequestPermission.launch(permission)
      }
      return false
    }
    return true
  }
  
  /**
   * Rationale dialog: the positive button requests the permission, and Cancel reports the failed
   * download.
   */
  private fun showDialogGrantPermissionWriteExternalStorage(): AlertDialog {
    return MaterialAlertDialogBuilder(requireContext())
      .setTitle(R.string.grant_permission_write_external_storage_title)
      .setMessage(R.string.grant_permission_write_external_storage_content)
      .setPositiveButton("") { _, _ -> launcherRequestPermission.launch(WRITE_EXTERNAL_STORAGE) }
      .setNegativeButton("Cancel") { _, _ ->
        showText("File download failed due to permission denied.")
      }
      .show()
  }
  
  /**
   * The positive button requests coarse and fine location together, and the neutral button denies
   * the pending geolocation prompt.
   */
  private fun showDialogGrantPermissionAccessLocation(): AlertDialog {
    return MaterialAlertDialogBuilder(requireContext())
      .setTitle(getString(R.string.grant_permission_location_title))
      .setMessage(getString(R.string.grant_permission_location_content))
      .setPositiveButton("") { _, _ ->
        launcherRequestMultiplePermissions.launch(
          arrayOf(
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION,
          )
        )
      }
      .setNeutralButton("No, thanks") { _, _ -> webChromeClient.handleResultGeolocationPermissions(false) }
      .show()
  }
  
  /**
   * Shows the rationale dialog when Android says one is due, otherwise requests coarse and fine
   * location directly. The answer reaches the prompt through the multiple-permissions launcher or
   * the dialog's neutral button.
   */
  private fun askAccessLocationPermission() {
    val context = requireContext()
    if (ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION)) {
        showDialogGrantPermissionAccessLocation()
      } else {
        launcherRequestMultiplePermissions.launch(
          arrayOf(
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION,
          )
        )
      }
    }
  }
  
  /**
   * Wraps an image GET_CONTENT in a system chooser and adds the camera as an extra option when its
   * intent can be built. Building it also sets cameraPhotoPath, which the launcher uses only if
   * the result carries no data.
   */
  private fun createIntentImageChooser(): Intent {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "image/*"
    val intentCapture = createIntentImageCapture()
    val intents = intentCapture?.let { arrayOf(it) } ?: arrayOf()
    return Intent(Intent.ACTION_CHOOSER).apply {
      putExtra(Intent.EXTRA_INTENT, intent)
      putExtra(Intent.EXTRA_TITLE, "Image chooser")
      putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
    }
  }
  
  /**
   * Returns null when no activity handles image capture or the file cannot be created. The camera
   * gets a FileProvider content URI to write to, while cameraPhotoPath keeps the file: form that
   * is returned to the WebView. getUriForFile needs a provider declared with the
   * packageName.fileprovider authority.
   */
  private fun createIntentImageCapture(): Intent? {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    resolveActivity(intent) ?: return null
    val context = requireContext()
    val photoFile = createImageFile() ?: return null
    cameraPhotoPath = "file:${photoFile.absolutePath}"
    val photoURI = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", photoFile)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
    return intent
  }
  
  /**
   * createTempFile inserts a unique part between the prefix and .jpg, so captures do not overwrite
   * each other. Files live in cache/ImageCapture, which cleanupFolderImageCapture purges, and any
   * failure is logged and yields null.
   */
  private fun createImageFile(): File? = try {
    val context = requireContext()
    val timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(""))
    val imageFileName = "JPEG_${timeStamp}_"
    val cacheDirRoot = context.cacheDir
    val cacheDir = cacheDirRoot.resolve("ImageCapture")
    FileManager.mkdir(cacheDir)
    File.createTempFile(imageFileName, ".jpg", cacheDir)
  } catch (t: Throwable) {
    OzLog.e(logSource, "Could not create image file.", t)
    null
  }
  
  /**
   * API 33 and later use the ResolveInfoFlags overload, and older releases use the deprecated
   * int-flag one. MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, as
   * startActivity requires.
   */
  @Suppress("DEPRECATION")
  private fun resolveActivity(intent: Intent): ResolveInfo? {
    val packageManager = requireActivity().packageManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    }
    
    val resolveActivityOptions = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
    return packageManager.resolveActivity(intent, resolveActivityOptions)
  }
  
  // Deletes captured images older than five minutes.
  private fun cleanupFolderImageCapture() {
    // Runs on the IO dispatcher, and a missing folder or unreadable listing ends it quietly. 5 *
    // 60 * 1000 is 300000 ms, so at now = 1,000,000 ms any file last modified at 700,000 ms or
    // earlier is deleted.
    scope.launch(Dispatchers.IO) {
      val context = requireContext().applicationContext
      val cacheDirRoot = context.cacheDir
      val cacheDir = cacheDirRoot.resolve("ImageCapture")
      if (!cacheDir.exists()) return@launch
      val files = cacheDir.listFiles() ?: return@launch
      val deleteBefore = System.currentTimeMillis() - 5 * 60 * 1000
      
      files.forEach {
        if (it.lastModified() <= deleteBefore) {
          it.delete()
        }
      }
    }
  }
  
  /**
   * Shows a long toast; requireContext throws if the fragment is no longer attached.
   */
  private fun showText(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
  
  /**
   * Decodes in memory and writes through FileManager.saveFile on the IO dispatcher, returning the
   * saved file's URI. Decoding and write errors propagate to the catch in downloadDataUrl.
   */
  private suspend fun saveDataUrl(dataUrl: String, fileName: String): Uri = withContext(Dispatchers.IO) {
    val fileStream = ByteArrayInputStream(decodeDataUrl(dataUrl))
    fileStream.use { FileManager.saveFile(requireContext(), it, fileName) }
  }
  
  /**
   * Everything after the first comma is Base64-decoded, whatever the header says. For
   * "data:image/png;base64,AAAA" the comma is at index 21, so the payload is "AAAA". Without a
   * comma, error() throws IllegalStateException, and Base64.decode throws IllegalArgumentException
   * on bad input.
   */
  private fun decodeDataUrl(dataUrl: String): ByteArray {
    val index = dataUrl.indexOf(',')
    if (index < 0)
      error("Invalid data URL.")
    val dataBase64 = dataUrl.substring(index + 1)
    return Base64.decode(dataBase64, Base64.DEFAULT)
  }
}
