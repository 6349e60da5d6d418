package hu.drareto.myozekiandroid.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import hu.drareto.myozekiandroid.utils.http.HttpDownloadRequest
import hu.drareto.myozekiandroid.utils.http.MultipartEntity
import hu.drareto.myozekiandroid.utils.http.MultipartEntityFile
import hu.drareto.myozekiandroid.utils.http.httpJson
import hu.drareto.myozekiandroid.utils.http.postJson
import hu.drareto.myozekiandroid.utils.http.sendRequest
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.utils.log.OzLogSourceRoot
import hu.drareto.myozekiandroid.utils.log.OzSystemLogger
import hu.drareto.myozekiandroid.workers.data.GeolocationDataUploadRequest
import hu.drareto.myozekiandroid.workers.data.LogUploadRequest
import hu.drareto.myozekiandroid.workers.data.StatusResponse
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * Runs the tasks that the server sends. A task whose permissions are not granted is stored for the
 * activity, which asks for them.
 */
open class TaskManager(protected val context: Context) {
    protected val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun executeTaskPermissionCheck(task: String) {
        if (task !in TASK_PERMISSIONS) {
            OzLog.w(logSource, "Unknown task '$task'.")
            return
        }
        if (checkTaskPermissions(task)) {
            executeTask(task)
            return
        }
        synchronized(lock) {
            val tasks = preferences.getStringSet(KEY_STORED_TASKS, emptySet())!! + task
            preferences.edit().putStringSet(KEY_STORED_TASKS, tasks).commit()
        }
        OzLog.d(logSource, "Task '$task' stored until its permissions are granted.")
        callbackTaskStored?.let { Handler(Looper.getMainLooper()).post(it) }
    }

    fun getTaskPermissions(task: String): Array<String> = TASK_PERMISSIONS[task] ?: emptyArray()

    fun checkTaskPermissions(task: String) = getTaskPermissions(task).all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun executeTask(task: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (task) {
                    TASK_UPLOAD_LOCATION -> uploadLocation()
                    TASK_UPLOAD_LOG -> OzLogSourceRoot.all.forEach { uploadLog(it) }
                }
                OzLog.d(logSource, "Task '$task' done.")
            } catch (t: Throwable) {
                OzLog.e(logSource, "Task '$task' failed.", t)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun uploadLocation() {
        val locationManager = context.getSystemService(LocationManager::class.java)
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (location == null) {
            OzLog.w(logSource, "No location is known.")
            return
        }
        val request = GeolocationDataUploadRequest(
            UserInfo(context).apiKeyHash,
            ProductInfo(context).getDeviceId(),
            location.provider ?: "",
            location.time,
            location.latitude,
            location.longitude,
            location.accuracy
        )
        val response: StatusResponse = postJson(serviceUrl(PATH_LOCATION), request)
        OzLog.d(logSource, "Location uploaded: ${response.statusMessage}")
    }

    /**
     * Posts the request as one part and a copy of the root's log file as another.
     */
    private suspend fun uploadLog(root: OzLogSourceRoot) {
        root.init(context)
        val logFile = OzSystemLogger.getFileConsumer(root.source)?.createLogCopy(context) ?: return
        try {
            val body = LogUploadRequest(UserInfo(context).apiKeyHash, ProductInfo(context).getDeviceId(), root.source.name)
            val requestPart = object : MultipartEntity() {
                override fun write(stream: OutputStream) = stream.write(httpJson.encodeToString(body).toByteArray())
            }
            requestPart.requestHeaders["Content-Disposition"] = "form-data; name=\"request\""
            requestPart.requestHeaders["Content-Type"] = "application/json"
            val filePart = MultipartEntityFile(logFile)
            filePart.requestHeaders["Content-Disposition"] = "form-data; name=\"log\"; filename=\"${root.source.name}.log\""
            filePart.requestHeaders["Content-Type"] = "text/plain"

            val request = HttpDownloadRequest(serviceUrl(PATH_LOG))
            request.requestHeaders["Content-Type"] = "multipart/form-data"
            request.multipartEntities = listOf(requestPart, filePart)
            sendRequest(request)
        } finally {
            logFile.delete()
        }
    }

    private fun serviceUrl(path: String) = AppConfig.from(context).load().notificationServiceBaseUrl + path

    companion object {
        const val TASK_UPLOAD_LOCATION = "uploadLocation"
        const val TASK_UPLOAD_LOG = "uploadLog"
        private const val PATH_LOCATION = "/location"
        private const val PATH_LOG = "/log"

        private val TASK_PERMISSIONS = mapOf(
            TASK_UPLOAD_LOCATION to arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            TASK_UPLOAD_LOG to emptyArray()
        )

        private const val PREF_NAME = "TaskManager"
        internal const val KEY_STORED_TASKS = "storedTasks"
        internal val lock = Any()

        @Volatile
        internal var callbackTaskStored: (() -> Unit)? = null

        private val logSource = OzLogSourceApp.addReference("TaskManager")

        fun from(context: Context) = TaskManager(context.applicationContext)
    }
}
