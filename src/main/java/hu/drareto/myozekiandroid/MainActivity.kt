/*
 * MainActivity hosts one fragment container and switches it between loading, web view, error and
 * log view screens. onCreate sets up logging, Firebase, notifications, permission launchers and
 * helper objects, subscribes to view model events, handles the launching intent and binds the
 * notification download service. onStart checks the stored app config; when it is invalid, a
 * download worker is scheduled and its WorkInfo decides the next screen. onStart also asks for the
 * permissions that stored tasks need, and the permission result then runs or drops those tasks.
 * Login and logout events start or stop notification delivery through Firebase, an HTTP polling
 * worker or the UDP service, and currentDestination follows every navigateTo so the back key can
 * use web history first.
 */
package hu.drareto.myozekiandroid

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import hu.drareto.myozekiandroid.fragments.ErrorFragment
import hu.drareto.myozekiandroid.fragments.LoadingFragment
import hu.drareto.myozekiandroid.fragments.LogViewFragment
import hu.drareto.myozekiandroid.fragments.WebViewFragment
import hu.drareto.myozekiandroid.receivers.NotificationResultBroadcastReceiver
import hu.drareto.myozekiandroid.services.NotificationDownloadService
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.utils.EventGui
import hu.drareto.myozekiandroid.utils.FirebaseConfig
import hu.drareto.myozekiandroid.utils.NotificationUtils
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.ServerConfig
import hu.drareto.myozekiandroid.utils.TaskManagerActivity
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSource
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.utils.log.OzLogSourceWeb
import hu.drareto.myozekiandroid.viewmodels.MainActivityViewModel
import hu.drareto.myozekiandroid.viewmodels.data.ErrorDetails
import hu.drareto.myozekiandroid.viewmodels.data.MyDestination
import hu.drareto.myozekiandroid.workers.AppInitDownloadWorker
import hu.drareto.myozekiandroid.workers.NotificationDownloadScheduleWorker
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity()
{
	private lateinit var launcherRequestPermission: ActivityResultLauncher<String>
	private lateinit var launcherRequestMultiplePermissions: ActivityResultLauncher<Array<String>>
	private lateinit var productInfo: ProductInfo
	private lateinit var taskManager: TaskManagerActivity

	private lateinit var userInfo: UserInfo
	private lateinit var serverConfig: ServerConfig

	/**
	 * Activity-scoped view model: its LiveData events are observed in onCreate, and its request
	 * methods drive the web view.
	 */
	private val viewModel: MainActivityViewModel by viewModels()

	/**
	 * Main-dispatcher scope for suspend work that touches the UI; it is cancelled in onDestroy so
	 * pending coroutines end with the activity.
	 */
	private val scope = CoroutineScope(Dispatchers.Main)

	private val logSource: OzLogSource = OzLogSourceApp.addReference("MainActivity")

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		// These singletons are initialised before anything below can log, read Firebase settings
		// or post notifications.
		OzLogSourceApp.init(applicationContext)
		OzLogSourceWeb.init(applicationContext)
		FirebaseConfig.from(applicationContext).initializeApp()
		NotificationUtils.init(applicationContext)

		// Launchers are registered during onCreate because registerForActivityResult must be
		// called before the activity reaches the started state.
		launcherRequestPermission = createLauncherRequestPermission()
		launcherRequestMultiplePermissions = createLauncherRequestMultiplePermissions()

		productInfo = ProductInfo(this)
		userInfo = UserInfo(this)
		serverConfig = ServerConfig(this)
		taskManager = TaskManagerActivity(applicationContext)

		// Each observer is tied to this activity's lifecycle, so events are delivered only while
		// it is at least started.
		viewModel.webViewLoadUrlRequest.observe(this, webViewLoadUrlRequestObserver)
		viewModel.webViewOnErrorReceived.observe(this, webViewOnErrorReceivedObserver)
		viewModel.userInfoChanged.observe(this, userInfoChangedObserver)
		viewModel.navigationRequest.observe(this, navigationRequestObserver)
		viewModel.lastActionRetryRequest.observe(this, lastActionRetryRequestObserver)

		// The layout must exist before any navigateTo call, because navigateTo replaces the
		// content of R.id.fragmentContainerView.
		setContentView(R.layout.activity_main)

		askNotificationPermission()
		// The same three handlers run in onNewIntent, so a reused activity treats a new intent
		// like a fresh launch.
		handleNotificationResult(intent)
		handleIncomingIntent(intent)
		loadUrl(intent)
		// Binding with flags 0 does not create the service; serviceConnection reports connected
		// only while the service is already running.
		bindService()
	}

	override fun onStart()
	{
		super.onStart()
		// The callback is only registered while started, so the direct call below picks up tasks
		// that were stored while the activity was stopped.
		taskManager.registerCallbackTaskStored(::taskStoredCallback)
		checkAppConfig()
		taskStoredCallback()
		scope.launch { startServiceIfEnabled() }
	}

	override fun onStop()
	{
		super.onStop()
		taskManager.unregisterCallbackTaskStored()
	}

	override fun onDestroy()
	{
		super.onDestroy()
		unbindService()
		scope.cancel()
	}

	override fun onNewIntent(intent: Intent)
	{
		super.onNewIntent(intent)
		handleNotificationResult(intent)
		handleIncomingIntent(intent)
		loadUrl(intent)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
	{
		// repeatCount == 0 makes a held back key act once. Web history is tried first, then the
		// fragment back stack, and otherwise the default behaviour runs.
		if (event.keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0)
		{
			if (handleBackKeyDownWebViewFragment())
			{
				return true
			}

			if (supportFragmentManager.popBackStackImmediate())
			{
				return true
			}
		}

		return super.onKeyDown(keyCode, event)
	}

	/**
	 * Returns true only when the web view is on screen and can go back; the actual navigation is
	 * requested through the view model.
	 */
	private fun handleBackKeyDownWebViewFragment(): Boolean
	{
		if (currentDestination != MyDestination.WebViewFragment)
		{
			return false
		}

		if (!viewModel.webViewCanGoBack)
		{
			return false
		}

		viewModel.requestWebViewGoBack()
		return true
	}

	private fun loadUrl(intent: Intent)
	{
		val url = intent.getStringExtra(EXTRA_URL) ?: return
		// trimEnd removes every trailing slash before exactly one is added, so a base ending in
		// "app//" becomes "app/" and a relative " /news" resolves to base + "news".
		val baseUrl = AppConfig.from(applicationContext).load().browserBaseUrl.trimEnd('/') + "/"
		val absoluteUrl = baseUrl.getAbsoluteUrl(url)

		// Only URLs that fall under the base prefix stay in the in-app web view; every other URL
		// goes to an external viewer.
		if (absoluteUrl.startsWith(baseUrl))
		{
			viewModel.requestWebViewLoadUrl(absoluteUrl)
			return
		}

		// URLs outside the configured base URL are opened by an external app
		val intentOpen = Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl))
		startActivitySafe(intentOpen, "Failed to open URL.")
	}

	private fun handleNotificationResult(intent: Intent)
	{
		// Only intents carrying the "notificationResult" action are forwarded; the receiver's
		// handler runs inside the main scope.
		if (intent.action != "notificationResult") return
		scope.launch { NotificationResultBroadcastReceiver.handleNotificationResult(applicationContext, intent) }
	}

	/**
	 * Uri.isRelative means the URL has no scheme. Leading spaces and slashes are stripped so the
	 * result never has a double slash after the base.
	 */
	private fun String.getAbsoluteUrl(url: String): String
	{
		val uri = Uri.parse(url)

		if (uri.isRelative)
		{
			return this + url.trimStart().trimStart('/')
		}

		return url
	}

	/**
	 * The SEND and SEND_MULTIPLE handlers each return true once their action matches, so at most
	 * one of them acts on an intent.
	 */
	private fun handleIncomingIntent(intent: Intent)
	{
		if (handleIncomingIntentActionSend(intent))
		{
			return
		}

		if (handleIncomingIntentActionSendMultiple(intent))
		{
			return
		}
	}

	private fun handleIncomingIntentActionSend(intent: Intent): Boolean
	{
		// A single stream takes precedence over text. If neither extra is present, a toast is
		// shown and the intent still counts as handled.
		if (intent.action != Intent.ACTION_SEND) return false

		if (handleIncomingIntentActionSendStream(intent)) return true
		if (handleIncomingIntentActionSendText(intent)) return true

		showText("Could not handle intent: SEND")
		return true
	}

	private fun handleIncomingIntentActionSendMultiple(intent: Intent): Boolean
	{
		if (intent.action != Intent.ACTION_SEND_MULTIPLE) return false

		if (handleIncomingIntentActionSendMultipleStream(intent)) return true

		showText("Could not handle intent: SEND_MULTIPLE")
		return true
	}

	private fun handleIncomingIntentActionSendStream(intent: Intent): Boolean
	{
		val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return false
		viewModel.shareFiles(listOf(uri))
		return true
	}

	private fun handleIncomingIntentActionSendText(intent: Intent): Boolean
	{
		val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return false
		viewModel.shareText(text)
		return true
	}

	private fun handleIncomingIntentActionSendMultipleStream(intent: Intent): Boolean
	{
		// A SEND_MULTIPLE intent without an EXTRA_STREAM list returns false, and the caller then
		// shows a toast.
		val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: return false
		viewModel.shareFiles(uris.toList())
		return true
	}

	/**
	 * Returns true when the stored config is valid. Otherwise it shows the loading screen and
	 * starts a download, whose outcome arrives later through workInfoObserver.
	 */
	private fun checkAppConfig(): Boolean
	{
		val config = AppConfig.from(applicationContext).load()
		OzLog.d(logSource, "App config: $config")

		if (config.isValid())
		{
			return true
		}

		OzLog.d(logSource, "App config is not valid.")
		navigateTo(LoadingFragment())
		downloadAppConfig()
		return false
	}

	private fun downloadAppConfig(isTargetServerNotAccessible: Boolean = false)
	{
		// schedule returns the work id, and its WorkInfo LiveData is observed with this activity's
		// lifecycle.
		val uuid = AppInitDownloadWorker.schedule(applicationContext, isTargetServerNotAccessible)
		WorkManager.getInstance(applicationContext).getWorkInfoByIdLiveData(uuid).observe(this, workInfoObserver)
	}

	/**
	 * On success, the stored config is updated and the web view is shown. If the update returns a
	 * different browser base URL than the downloaded one, the user is first logged out against the
	 * stored base URL.
	 */
	private suspend fun handleAppInitDownloadWorkResult(workInfo: WorkInfo)
	{
		try
		{
			val newAppConfig = AppInitDownloadWorker.parseData(workInfo.outputData)
			val config = AppConfig.from(applicationContext).update(newAppConfig)

			if (newAppConfig.browserBaseUrl != config.browserBaseUrl)
			{
				logoutUser(config.browserBaseUrl)
			}

			navigateTo(WebViewFragment())
		}
		catch (ex: Throwable)
		{
			OzLog.e(logSource, "Failed to download app config. ${ex.message}")
			// peekContent reads the last web view error without consuming it. Only a prior timeout
			// turns a failed download into the error screen; any other failure still opens the web
			// view.
			val errorDetails = viewModel.webViewOnErrorReceived.value?.peekContent()

			if (errorDetails != null && errorDetails.code == WebViewClient.ERROR_TIMEOUT)
			{
				showError("Failed to download app config. ${ex.message}")
				return
			}

			navigateTo(WebViewFragment())
		}
	}

	/**
	 * Does nothing when nobody is logged in. Otherwise it clears local notification state and then
	 * logs out of the web view for the given base URL.
	 */
	private suspend fun logoutUser(baseUrl: String)
	{
		if (!UserInfo(applicationContext).isLoggedIn()) return
		handleUserLogout()
		WebViewFragment.logoutFromWebView(applicationContext, baseUrl)
	}

	/**
	 * Starts by clearing any previous delivery setup. If FCM is enabled and Google Play services
	 * are present, it returns early, so polling and the UDP service are set up only when push
	 * delivery is not usable.
	 */
	private fun handleUserLogin()
	{
		handleUserLogout()
		NotificationDownloadWorker.scheduleReplace(applicationContext, true)
		val serviceConfig = serverConfig.getConfig() ?: return

		if (serviceConfig.fcmClientEnabled)
		{
			if (productInfo.isGooglePlayServicesAvailable())
			{
				return
			}
		}

		if (serviceConfig.httpPollingEnabled)
		{
			NotificationDownloadScheduleWorker.schedule(applicationContext, serviceConfig.httpPollingInterval)
		}

		if (serviceConfig.udpClientEnabled)
		{
			startService()
		}
	}

	/**
	 * Tears down every delivery path that handleUserLogin can set up, and clears stored
	 * notification configuration and the notifications already shown.
	 */
	private fun handleUserLogout()
	{
		FirebaseConfig.from(applicationContext).delete()
		NotificationDownloadScheduleWorker.cancel(applicationContext)
		stopService()
		NotificationDownloadWorker.resetConfiguration(applicationContext)
		NotificationDownloadWorker.cancelActiveNotifications(applicationContext)
	}

	/**
	 * Mirrors the delivery choice in handleUserLogin for app start: the UDP service is started
	 * only when FCM is disabled or Play services are missing.
	 */
	private fun startServiceIfEnabled()
	{
		if (!userInfo.isLoggedIn()) return
		val serviceConfig = serverConfig.getConfig() ?: return

		if (!serviceConfig.fcmClientEnabled || !productInfo.isGooglePlayServicesAvailable())
		{
			if (serviceConfig.udpClientEnabled)
			{
				startService()
			}
		}
	}

	private fun startService()
	{
		// The bind state guards against starting a running service; stopService below likewise
		// only acts on a running one.
		if (serviceConnection.isConnected) return
		val intent = Intent(this, NotificationDownloadService::class.java)
		startService(intent)
	}

	private fun stopService()
	{
		if (!serviceConnection.isConnected) return
		val intent = Intent(this, NotificationDownloadService::class.java)
		stopService(intent)
	}

	private fun bindService()
	{
		val intent = Intent(this, NotificationDownloadService::class.java)
		bindService(intent, serviceConnection, 0)
	}

	private fun unbindService()
	{
		unbindService(serviceConnection)
	}

	private fun askNotificationPermission()
	{
		// POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
		// versions return immediately.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			return
		}

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog is shown first and its button launches the same
			// request. Either path ends in createLauncherRequestPermission's callback.
			if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS))
			{
				showDialogGrantPermissionNotification()
			}
			else
			{
				launcherRequestPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
			}
		}
	}

	private fun showDialogGrantPermissionNotification(): AlertDialog
	{
		return MaterialAlertDialogBuilder(this)
			.setTitle(getString(R.string.grant_permission_notification_title))
			.setMessage(getString(R.string.grant_permission_notification_content))
			.setNeutralButton("") { _, _ ->
				launcherRequestPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
			}
			.show()
	}

	private fun createLauncherRequestPermission(): ActivityResultLauncher<String>
	{
		return registerForActivityResult(ActivityResultContracts.RequestPermission())
		{
			// A denial only produces a toast; a grant needs no further action.
			if (!it)
			{
				showText("Notifications display disabled.")
			}
		}
	}

	private fun showDialogGrantPermissionAccessLocation(): AlertDialog
	{
		return MaterialAlertDialogBuilder(this)
			.setTitle(getString(R.string.grant_permission_location_title))
			.setMessage(getString(R.string.grant_permission_location_content))
			.setPositiveButton("") { _, _ ->
				val permissions = arrayOf(
					android.Manifest.permission.ACCESS_COARSE_LOCATION,
					android.Manifest.permission.ACCESS_FINE_LOCATION
				)
				launcherRequestMultiplePermissions.launch(permissions)
			}
			.show()
	}

	/**
	 * Returns true only when a rationale is due for ACCESS_COARSE_LOCATION. Any other permission
	 * never gets a dialog here.
	 */
	private fun showDialogGrantPermission(permissions: Array<String>): Boolean
	{
		for (permission in permissions)
		{
			if (shouldShowRequestPermissionRationale(permission))
			{
				if (permission == android.Manifest.permission.ACCESS_COARSE_LOCATION)
				{
					showDialogGrantPermissionAccessLocation()
					return true
				}
			}
		}

		return false
	}

	private fun createLauncherRequestMultiplePermissions(): ActivityResultLauncher<Array<String>>
	{
		return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
		{
			// The granted map is ignored; each stored task re-checks its own permissions in
			// tryExecuteStoredTasks.
			tryExecuteStoredTasks()
		}
	}

	/**
	 * Counts the network as available only when the active network has internet capability and
	 * uses Wi-Fi, cellular or Ethernet transport; any other transport returns false.
	 */
	private fun isNetworkAvailable(): Boolean
	{
		val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val network = cm.activeNetwork ?: return false
		if (!isCompatibleNetwork(cm, network)) return false
		return true
	}

	private fun isCompatibleNetwork(cm: ConnectivityManager, network: Network): Boolean
	{
		val cap = cm.getNetworkCapabilities(network) ?: return false
		if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
		if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
		if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
		if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true

		return false
	}

	/**
	 * Gathers the permissions of all stored tasks, with duplicates removed by distinct, into one
	 * request; the launcher's result then calls tryExecuteStoredTasks.
	 */
	private fun taskStoredCallback()
	{
		val permissions = mutableListOf<String>()
		val storedTasks = taskManager.getStoredTasks()

		if (storedTasks.isEmpty()) return

		for (storedTask in storedTasks)
		{
			val taskPermissions = taskManager.getTaskPermissions(storedTask)
			permissions.addAll(taskPermissions)
		}

		launcherRequestMultiplePermissions.launch(permissions.distinct().toTypedArray())
	}

	/**
	 * Example: task A has its permissions, so it runs and is removed. Task B lacks coarse location
	 * and a rationale is due, so it stays stored while the dialog asks again. Task C lacks
	 * permissions with no rationale, so it is removed without running.
	 */
	private fun tryExecuteStoredTasks()
	{
		val storedTasks = taskManager.getStoredTasks()

		if (storedTasks.isEmpty()) return

		val tasksToRemove = mutableListOf<String>()

		for (storedTask in storedTasks)
		{
			if (taskManager.checkTaskPermissions(storedTask))
			{
				tasksToRemove.add(storedTask)
				taskManager.executeTask(storedTask)
				continue
			}

			val permissions = taskManager.getTaskPermissions(storedTask)

			// Tasks whose permissions get a rationale dialog stay stored for a later attempt
			if (!showDialogGrantPermission(permissions))
			{
				tasksToRemove.add(storedTask)
				continue
			}
		}

		taskManager.removeStoredTasks(tasksToRemove)
	}

	/**
	 * A missing handler for the intent is logged and shown as a toast instead of crashing the
	 * activity.
	 */
	private fun startActivitySafe(intent: Intent, errorMessage: String)
	{
		try
		{
			startActivity(intent)
		}
		catch (ex: ActivityNotFoundException)
		{
			OzLog.e(logSource, errorMessage, ex)
			showText(errorMessage)
		}
	}

	private fun showText(text: String)
	{
		Toast.makeText(this@MainActivity, text, Toast.LENGTH_LONG).show()
	}

	private fun showError(detailsHtml: String)
	{
		navigateTo(ErrorFragment.newInstance(detailsHtml))
	}

	/**
	 * currentDestination is set before the transaction, which commit only schedules. With
	 * addToBackStack, the back key or popBackStack returns to the replaced screen.
	 */
	private fun navigateTo(fragment: Fragment, addToBackStack: Boolean = false)
	{
		currentDestination = getDestination(fragment)
		val transaction = supportFragmentManager.beginTransaction()
		transaction.replace(R.id.fragmentContainerView, fragment)

		if (addToBackStack)
		{
			transaction.addToBackStack(null)
		}

		transaction.commit()
	}

	/**
	 * Starts as WebViewFragment, so before any navigation the back key first tries web history.
	 */
	private var currentDestination: MyDestination = MyDestination.WebViewFragment

	/**
	 * Pops one back-stack entry, such as an error screen, so the web view becomes visible. The
	 * event is only inspected, not consumed, and stays available to other observers.
	 */
	private val webViewLoadUrlRequestObserver = Observer<EventGui<String>> {
		if (it.hasBeenHandled)
		{
			return@Observer
		}

		supportFragmentManager.popBackStack()
	}

	/**
	 * Without a usable network, the error screen gets the extra flag. A timeout with a network is
	 * treated as an unreachable server, so the config is downloaded again with that flag set. All
	 * other errors show the plain error screen.
	 */
	private val webViewOnErrorReceivedObserver = Observer<EventGui<ErrorDetails>> {
		val errorDetails = it.getContentIfNotHandled() ?: return@Observer

		if (!isNetworkAvailable())
		{
			navigateTo(ErrorFragment.newInstance(errorDetails.detailsHtml, true), true)
			return@Observer
		}

		if (errorDetails.code == WebViewClient.ERROR_TIMEOUT)
		{
			navigateTo(LoadingFragment(), true)
			downloadAppConfig(true)
			return@Observer
		}

		navigateTo(ErrorFragment.newInstance(errorDetails.detailsHtml), true)
	}

	/**
	 * The event carries no data; the current login state is read from userInfo when the event
	 * arrives.
	 */
	private val userInfoChangedObserver = Observer<EventGui<Unit>> {
		if (it.getContentIfNotHandled() == null) return@Observer

		if (userInfo.isLoggedIn())
		{
			OzLog.d(logSource, "User logged in.")
			handleUserLogin()
		}
		else
		{
			OzLog.d(logSource, "User logged out.")
			handleUserLogout()
		}
	}

	private val navigationRequestObserver = Observer<EventGui<MyDestination>> {
		// Only LogViewFragment requests are handled; other destinations, and events that were
		// already handled, are ignored.
		when (it.getContentIfNotHandled())
		{
			MyDestination.LogViewFragment ->
			{
				navigateTo(LogViewFragment(), true)
			}

			else ->
			{
				return@Observer
			}
		}
	}

	private val lastActionRetryRequestObserver = Observer<EventGui<Unit>> {
		if (it.getContentIfNotHandled() == null) return@Observer
		// When the config is invalid, checkAppConfig has already switched to loading; only a valid
		// config pops the error screen to retry the previous page.
		if (!checkAppConfig()) return@Observer
		supportFragmentManager.popBackStack()
	}

	private val workInfoObserver = Observer<WorkInfo> {
		if (it == null) return@Observer

		when (it.state)
		{
			// SUCCEEDED and FAILED both go to the result handler, which decides between the web
			// view and the error screen. ENQUEUED and RUNNING are ignored until a final state
			// arrives.
			WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED ->
			{
				scope.launch { handleAppInitDownloadWorkResult(it) }
			}

			WorkInfo.State.BLOCKED ->
			{
				showError("Internet is not available. Please check network connection.")
			}

			WorkInfo.State.CANCELLED ->
			{
				showError("App config download work cancelled.")
			}

			else ->
			{
				return@Observer
			}
		}
	}

	/**
	 * Tracks whether the service is bound. Because bind flags are 0, a connection exists only
	 * while the service runs, and after death or disconnection bindService is called again to wait
	 * for the next start.
	 */
	private val serviceConnection = object : ServiceConnection
	{
		var isConnected: Boolean = false
			private set

		override fun onNullBinding(name: ComponentName?)
		{
			// onNullBinding is called when the service's onBind returns null; the service is still
			// running, so it counts as connected.
			isConnected = true
		}

		override fun onBindingDied(name: ComponentName?)
		{
			isConnected = false
			bindService()
		}

		override fun onServiceConnected(name: ComponentName?, service: IBinder?)
		{
			isConnected = true
		}

		override fun onServiceDisconnected(name: ComponentName?)
		{
			isConnected = false
			bindService()
		}
	}

	companion object
	{
		const val EXTRA_URL = "url"

		// Maps a fragment's type to the destination stored in currentDestination, and returns
		// Unknown for any other fragment.
		private fun getDestination(fragment: Fragment): MyDestination
		{
			return when
			{
				fragment is ErrorFragment    -> MyDestination.ErrorFragment
				fragment is LoadingFragment  -> MyDestination.LoadingFragment
				fragment is LogViewFragment  -> MyDestination.LogViewFragment
				fragment is WebViewFragment  -> MyDestination.WebViewFragment
				else                         -> MyDestination.Unknown
			}
		}
	}
}
