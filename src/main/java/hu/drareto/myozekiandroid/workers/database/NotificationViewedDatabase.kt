/*
 * Keeps one "notificationId;timestamp" line per viewed notification in a private app file, reading
 * and appending through FileDatabase. Calling remove rewrites the file without the given IDs.
 * Lines that fail to parse are dropped on load.
 */
package hu.drareto.myozekiandroid.workers.database

import android.content.Context

class NotificationViewedDatabase(
    context: Context
) : FileDatabase<NotificationViewedDatabaseEntry>(context, FILE_NAME, lock) {
    /**
     * Removes specified notifications from the database
     *
     * @param notificationIds IDs of the notifications that shall be removed
     */
    fun remove(notificationIds: List<String>) = synchronized(lock) {
        // Holding the shared lock across load and write makes the rewrite one step, and the JVM
        // monitor is reentrant, so the nested locking inside read and write still works.
        val entries = this
            .load()
            .filter { entry -> !notificationIds.contains(entry.notificationId) }

        // MODE_PRIVATE replaces the whole file rather than appending.
        this.write(entries, Context.MODE_PRIVATE)
    }

    override fun serializeEntry(entry: NotificationViewedDatabaseEntry) =
        "" + entry.notificationId + ";" + entry.timestamp

    /**
     * "a;42" gives ("a", 42). A line with no ';' or with a non-numeric timestamp throws and
     * becomes null, so it is skipped.
     */
    override fun deserializeEntry(line: String) = try {
        line
            .split(';')
            .let { field ->  NotificationViewedDatabaseEntry(field[0], field[1].toLong()) }
    } catch (_: Throwable) {
        null
    }

    companion object {
        // Attributes
        private const val FILE_NAME = "notifications_viewed.txt"
        @Suppress("SpellCheckingInspection") // Lock
        private val lock = Object()
    }
}
