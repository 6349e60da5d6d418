/*
 * Checks the two file-backed notification stores. NotificationDatabase keeps entries across
 * instances, skips a line it cannot parse, removes by notification id, and returns what it held on
 * removeAll. NotificationViewedDatabase also skips a corrupt line and removes only the ids it is
 * given. Each check reads through a fresh instance, so the assertions see what reached the file
 * rather than an in-memory copy.
 */
package hu.drareto.myozekiandroid

import android.content.Context
import hu.drareto.myozekiandroid.workers.database.NotificationDatabase
import hu.drareto.myozekiandroid.workers.database.NotificationDatabaseEntry
import hu.drareto.myozekiandroid.workers.database.NotificationViewedDatabase
import hu.drareto.myozekiandroid.workers.database.NotificationViewedDatabaseEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Formats each loaded entry as "notificationId=id", so a single list equality checks both
     * fields and their order.
     */
    private fun NotificationDatabase.ids() = load().map { "${it.notificationId}=${it.id}" }

    @Test
    fun notificationDatabaseAppendsRemovesTheGivenIdsAndEmptiesOnRemoveAll() {
        val database = NotificationDatabase(context)
        database.append(listOf(NotificationDatabaseEntry(1, "a"), NotificationDatabaseEntry(2, "b")))
        database.append(listOf(NotificationDatabaseEntry(3, "c")))
        // Appends a line straight to the database's own file, so the next load must skip it
        // instead of failing.
        context.openFileOutput("notifications.txt", Context.MODE_APPEND).use { it.write("broken line\n".toByteArray()) }
        assertEquals(listOf("a=1", "b=2", "c=3"), NotificationDatabase(context).ids())

        database.remove(listOf("b"))
        assertEquals(listOf("a=1", "c=3"), NotificationDatabase(context).ids())

        // removeAll is expected to return the entries it removed in stored order: ids 1 and 3,
        // since "b" was removed above.
        assertEquals(listOf(1, 3), database.removeAll().map { it.id })
        assertEquals(emptyList<String>(), NotificationDatabase(context).ids())
    }

    @Test
    fun notificationViewedDatabaseRemovesOnlyTheGivenIdsAndSkipsCorruptLines() {
        val database = NotificationViewedDatabase(context)
        database.append(listOf(NotificationViewedDatabaseEntry("a", 10), NotificationViewedDatabaseEntry("b", 20)))
        // This line's timestamp is not a number, so load must drop it while the entries written
        // before and after it survive.
        context.openFileOutput("notifications_viewed.txt", Context.MODE_APPEND).use { it.write("c;not-a-number\n".toByteArray()) }
        database.append(listOf(NotificationViewedDatabaseEntry("d", 40)))

        database.remove(listOf("a"))
        assertEquals(listOf("b=20", "d=40"), NotificationViewedDatabase(context).load().map { "${it.notificationId}=${it.timestamp}" })
    }
}
