/*
 * Carries requests and events between MainActivity and its fragments as EventGui values in
 * LiveData, and keeps the web view's URL and back state across configuration changes. Each private
 * mutable LiveData backs a public read-only one, so only this class sets the values.
 */
package hu.drareto.myozekiandroid.viewmodels

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.drareto.myozekiandroid.utils.EventGui
import hu.drareto.myozekiandroid.viewmodels.data.ErrorDetails
import hu.drareto.myozekiandroid.viewmodels.data.MyDestination

/**
 * What MainActivity and its fragments tell each other.
 */
class MainActivityViewModel : ViewModel() {
    /**
     * Setting value requires the main thread; only reportUserInfoChanged uses postValue.
     */
    private val _webViewLoadUrlRequest = MutableLiveData<EventGui<String>>()
    val webViewLoadUrlRequest: LiveData<EventGui<String>> = _webViewLoadUrlRequest

    private val _webViewOnErrorReceived = MutableLiveData<EventGui<ErrorDetails>>()
    val webViewOnErrorReceived: LiveData<EventGui<ErrorDetails>> = _webViewOnErrorReceived

    private val _userInfoChanged = MutableLiveData<EventGui<Unit>>()
    val userInfoChanged: LiveData<EventGui<Unit>> = _userInfoChanged

    private val _navigationRequest = MutableLiveData<EventGui<MyDestination>>()
    val navigationRequest: LiveData<EventGui<MyDestination>> = _navigationRequest

    private val _lastActionRetryRequest = MutableLiveData<EventGui<Unit>>()
    val lastActionRetryRequest: LiveData<EventGui<Unit>> = _lastActionRetryRequest

    private val _webViewGoBackRequest = MutableLiveData<EventGui<Unit>>()
    val webViewGoBackRequest: LiveData<EventGui<Unit>> = _webViewGoBackRequest

    private val _sharedFiles = MutableLiveData<EventGui<List<Uri>>>()
    val sharedFiles: LiveData<EventGui<List<Uri>>> = _sharedFiles

    private val _sharedText = MutableLiveData<EventGui<String>>()
    val sharedText: LiveData<EventGui<String>> = _sharedText

    /**
     * Separate from requestWebViewLoadUrl: setWebViewUrl only records the shown URL, while the
     * request asks the web view to load one.
     */
    private var url: String? = null

    /**
     * The URL that the web view shows.
     */
    val webViewUrl: String? get() = url

    /**
     * A plain field, not LiveData: readers see the latest value but are not notified when it
     * changes.
     */
    var webViewCanGoBack = false

    fun setWebViewUrl(url: String) {
        this.url = url
    }

    fun requestWebViewLoadUrl(url: String) {
        _webViewLoadUrlRequest.value = EventGui(url)
    }

    fun webViewOnErrorReceived(code: Int, detailsHtml: String) {
        // The code and the HTML travel together as one ErrorDetails.
        _webViewOnErrorReceived.value = EventGui(ErrorDetails(code, detailsHtml))
    }

    /**
     * Called from the page's JavaScript thread.
     */
    fun reportUserInfoChanged() {
        // Uses postValue because this runs off the main thread; if several posts arrive before the
        // main thread runs, only the last one is delivered.
        _userInfoChanged.postValue(EventGui(Unit))
    }

    fun navigateTo(destination: MyDestination) {
        _navigationRequest.value = EventGui(destination)
    }

    fun requestLastActionRetry() {
        _lastActionRetryRequest.value = EventGui(Unit)
    }

    fun requestWebViewGoBack() {
        _webViewGoBackRequest.value = EventGui(Unit)
    }

    fun shareFiles(uris: List<Uri>) {
        _sharedFiles.value = EventGui(uris)
    }

    fun shareText(text: String) {
        _sharedText.value = EventGui(text)
    }
}
