/*
 * Holds one notification record: an integer id paired with its string notification ID.
 */
package hu.drareto.myozekiandroid.workers.database

class NotificationDatabaseEntry(
    val id: Int,
    val notificationId: String
) {
    override fun toString() =
        "NotificationDatabaseEntry(id=$id, notificationId='$notificationId')"
}
