/*
 * Pairs a viewed notification's ID with the timestamp stored next to it.
 */
package hu.drareto.myozekiandroid.workers.database

class NotificationViewedDatabaseEntry(
    val notificationId: String,
    val timestamp: Long
) {
    override fun toString() =
        "NotificationViewedDatabaseEntry(notificationId='$notificationId', timestamp=$timestamp)"
}
