package hu.drareto.myozekiandroid.workers.database

import android.content.Context

class NotificationDatabase(
    context: Context
) : FileDatabase<NotificationDatabaseEntry>(context, FILE_NAME, lock) {
    /**
     * Remove specified notifications from the database
     *
     * @param notificationIds IDs of the notifications that shall be removed
     */
    fun remove(notificationIds: List<String>) = synchronized(lock) {
        val entries = this
            .load()
            .filter { entry -> !notificationIds.contains(entry.notificationId) }

        this.write(entries, Context.MODE_PRIVATE)
    }

    /**
     * Removes all notifications from internal storage.
     *
     * @return Notifications present before request execution
     */
    fun removeAll() = synchronized(lock) {
        val entries = this.load()
        this.write(emptyList(), Context.MODE_PRIVATE)
        entries
    }

    override fun serializeEntry(entry: NotificationDatabaseEntry) =
        "" + entry.notificationId + ";" + entry.id

    override fun deserializeEntry(line: String) = try {
        line
            .split(';')
            .let { field -> NotificationDatabaseEntry(field[1].toInt(), field[0]) }
    } catch (_: Throwable) {
        null
    }

    companion object {
        // Attributes
        private const val FILE_NAME = "notifications.txt"
        @Suppress("SpellCheckingInspection") // Lock
        private val lock = Object()
    }
}
