package hu.drareto.myozekiandroid.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.FileManager
import hu.drareto.myozekiandroid.utils.NotificationUtils
import hu.drareto.myozekiandroid.utils.log.OzLogLevel
import hu.drareto.myozekiandroid.utils.log.OzLogMessage
import hu.drareto.myozekiandroid.utils.log.OzLogSource
import hu.drareto.myozekiandroid.utils.log.OzSystemLogger
import hu.drareto.myozekiandroid.utils.log.consumers.OzLogConsumerMemory
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogViewTabItemFragment : Fragment(R.layout.fragment_logview_tabitem) {

    companion object {
        fun newInstance(logSource: String): LogViewTabItemFragment {
            val fragment = LogViewTabItemFragment()
            val args = Bundle()
            args.putString(ARG_LOG_SOURCE_NAME, logSource)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_LOG_SOURCE_NAME = "logSourceName"

        private const val CACHE_SIZE = 180
        private const val CACHE_OVERFLOW = 20
        private const val CACHE_SIZE_PLUS_OVERFLOW = CACHE_SIZE + CACHE_OVERFLOW

        /**
         * Merges two list of [OzLogMessage]s, the first for older messages the second for newer.
         * If the first of the newer messages exists in the older list the older list will be truncated to that index.
         */
        @Suppress("SameParameterValue")
        private fun mergeMessages(
            messagesOlder: List<OzLogMessage>,
            messagesNewer: List<OzLogMessage>
        ): List<OzLogMessage> {
            if (messagesOlder.isEmpty()) return messagesNewer.toList()
            if (messagesNewer.isEmpty()) return messagesOlder.toList()

            val checkTopMessage = messagesNewer.first().toString()
            // Messages are matched by their string form, and the last match is used. With older
            // [A,B,C,D] and newer [C,D,E], C is found at index 2, so the result is [A,B,C,D,E] and
            // the overlap is not repeated. With no match, the whole older list is kept and the
            // newer list is appended.
            val lastIdxOfTopMessage = messagesOlder.indexOfLast { it.toString() == checkTopMessage }
            val idxOfTopMessageOfNewList = if (lastIdxOfTopMessage > -1)
                lastIdxOfTopMessage else messagesOlder.lastIndex + 1

            // Both early returns and this path return a new list, so callers never get one of the
            // input lists back.
            val combinedMessageList = messagesOlder.subList(0, idxOfTopMessageOfNewList).toMutableList()
            combinedMessageList.addAll(messagesNewer)
            return combinedMessageList
        }

        private fun getLevelColor(level: OzLogLevel): Int {
            return when (level) {
                OzLogLevel.Verbose -> Color.GRAY
                OzLogLevel.Debug -> Color.GRAY
                OzLogLevel.Info -> Color.BLACK
                OzLogLevel.Warn -> Color.BLUE
                OzLogLevel.Error -> Color.RED
                OzLogLevel.Fatal -> Color.RED
            }
        }
    }

    // View
    private val logConsumer = OzLogConsumerMemory()
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var downloadLog: TextView
    private lateinit var layout: LinearLayout

    // Other
    lateinit var logSource: OzLogSource

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without the argument nothing is bound or started, and logSource stays uninitialized.
        val logSourceName = arguments?.getString(ARG_LOG_SOURCE_NAME) ?: return
        logSource = OzLogSource.getOrCreate(logSourceName)

        progressBar = view.findViewById(R.id.log_progress_bar)
        scrollView = view.findViewById(R.id.log_scroll_view)
        downloadLog = view.findViewById(R.id.download_log)
        layout = view.findViewById(R.id.log_layout)

        downloadLog.setOnClickListener(downloadLogOnClickListener)

        startLogging()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the memory consumer of this instance
        // NonCancellable, so that the fragment's onDestroy can't cancel it before it runs
        lifecycleScope.launch(Dispatchers.Default + NonCancellable) {
            OzSystemLogger.unregisterConsumer(logConsumer)
        }
    }

    private val downloadLogOnClickListener = View.OnClickListener {
        lifecycleScope.launch(Dispatchers.IO) {

            val fileName = "Log_${logSource.name}.txt"

            try {
                val fileConsumer = OzSystemLogger.getFileConsumer(logSource)
                // A missing file consumer throws here and is reported by the same failure
                // notification.
                val logFile = fileConsumer!!.createLogCopy(requireContext())
                try {
                    FileInputStream(logFile).use { inputStream ->
                        val uri = FileManager.saveFile(requireContext(), inputStream, fileName, "text/plain")
                        NotificationUtils.showNotificationFileSaved(requireContext(), uri)
                    }
                } finally {
                    // The copy is only a temporary source for saving, so it is removed after the
                    // stream is closed, whether the save worked or not.
                    logFile.delete()
                }
            }
            catch (e: Throwable) {
                NotificationUtils.showNotificationFileSaveFailed(requireContext(), fileName)
            }
        }
    }

    /**
     * Starts logging
     */
    private fun startLogging() {
        // The memory consumer is registered before the file cache is read, so messages logged in
        // between reach the memory cache. The merge then drops the part where the two caches
        // overlap.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Registers the memory consumer of this instance for the log source
            OzSystemLogger.registerConsumer(logSource, logConsumer)

            // Retrieves the cache of the file consumer
            val cacheOfFileConsumer: List<OzLogMessage> = OzSystemLogger.getFileConsumerCache(logSource)

            // Retrieves the cache of the memory consumer
            val cacheOfMemoryConsumer: List<OzLogMessage> = logConsumer.getCache()

            // Creates an ordered timeline from the two caches
            val timeline: List<OzLogMessage> = mergeMessages(cacheOfFileConsumer, cacheOfMemoryConsumer)

            // Displays the timeline
            addMessages(timeline)

            // scrolls to bottom
            scrollView.post {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_DOWN)
            }

            // hides the progress bar
            progressBar.post {
                progressBar.visibility = View.INVISIBLE
            }

            // starts the log display update-job
            startCacheRead()
        }
    }

    private fun startCacheRead() {
        // Read through the LiveData, as this runs off the main thread and the view may be gone
        viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Default) {
            while (isActive) {
                // The memory cache is polled every 2000 ms until the view is destroyed.
                delay(2000)
                val messageList = logConsumer.getCache()
                if (messageList.isNotEmpty())
                    addMessages(messageList)
            }
        }
    }

    private suspend fun addMessages(messages: List<OzLogMessage>) {
        withContext(Dispatchers.Main) {
            // Read before the new views are added, so auto-scroll only follows the log when the
            // user was already at the bottom.
            val isScrollViewAtTheBottom = isAtBottom()

            for (message in messages) {
                addTextView(message.toString(), getLevelColor(message.level))
            }

            val numberOfChildViews: Int = layout.childCount
            // Trimming only starts above 200 views and then cuts back to 180. For example, 205
            // children lose the 25 oldest, so the removal does not run on every small batch.
            if (numberOfChildViews > CACHE_SIZE_PLUS_OVERFLOW) {
                layout.removeViews(0, numberOfChildViews - CACHE_SIZE)
            }

            // Scrolls down if isScrollViewAtTheBottom is true
            if (isScrollViewAtTheBottom) {
                // Posted so the scroll runs after the new views have been laid out.
                scrollView.post {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_DOWN)
                }
            }
        }
    }

    /**
     * The view counts as at the bottom when the content's bottom edge is less than 40 px below the
     * visible area.
     */
    private fun isAtBottom(): Boolean {
        // Get the bottom edge of the ScrollView child
        val childCount = scrollView.childCount
        // With no child there is nothing to scroll past, so it counts as at the bottom.
        val childBottomEdge = scrollView.getChildAt(childCount - 1)?.bottom ?: return true

        // ScrollView's height
        val scrollViewHeight = scrollView.height

        // Difference between the bottom edge of the child and the bottom edge of the ScrollView
        val difference = (childBottomEdge - scrollView.scrollY) - scrollViewHeight

        // Allowable threshold for being considered at the bottom (40 pixels)
        val threshold = 40

        // If difference is within the threshold, consider it as reaching the bottom
        return difference < threshold
    }

    private fun addTextView(text: String, color: Int) {
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(color)

        layout.addView(textView)
    }
}
