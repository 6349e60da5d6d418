/*
 * Writes each message as a line to its file and keeps the newest ones in a deque. Every public
 * member takes the instance lock, so writes, cache reads and copies don't interleave.
 */
package hu.drareto.myozekiandroid.utils.log.consumers

import android.content.Context
import hu.drareto.myozekiandroid.utils.log.OzLogConsumer
import hu.drareto.myozekiandroid.utils.log.OzLogMessage
import java.io.File
import java.io.IOException

/**
 * Appends messages to a log file and keeps the last of them in memory.
 */
class OzLogConsumerFile(private val file: File) : OzLogConsumer {
    private val cache = ArrayDeque<OzLogMessage>()

    @Synchronized
    override fun consume(message: OzLogMessage) {
        cache.addLast(message)
        // Drops the oldest message once the deque grows past 180, so the cache never holds more
        // than 180 messages.
        if (cache.size > CACHE_SIZE) cache.removeFirst()
        try {
            // Creates the logs folder on the first write.
            file.parentFile?.mkdirs()
            file.appendText(message.toString() + "\n")
        } catch (_: IOException) {
            // A log that can't be written must not stop the app
        }
    }

    @Synchronized
    fun getCache(): List<OzLogMessage> = cache.toList()

    /**
     * A copy of the log file in the cache folder, for the caller to delete.
     */
    @Synchronized
    fun createLogCopy(context: Context): File {
        val copy = File.createTempFile("log_", ".txt", context.cacheDir)
        // When no log file exists yet, the copy stays empty.
        if (file.exists()) file.copyTo(copy, overwrite = true)
        return copy
    }

    companion object {
        private const val CACHE_SIZE = 180
    }
}
