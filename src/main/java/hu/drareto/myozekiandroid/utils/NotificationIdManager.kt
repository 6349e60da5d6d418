package hu.drareto.myozekiandroid.utils

import android.content.Context

/**
 * Hands out the ids of the notifications that the app posts.
 */
class NotificationIdManager private constructor(context: Context) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getNextFreeId(): Int = synchronized(lock) {
        val id = preferences.getInt(KEY_LAST_ID, 0) + 1
        preferences.edit().putInt(KEY_LAST_ID, id).commit()
        id
    }

    companion object {
        private const val PREF_NAME = "NotificationIdManager"
        private const val KEY_LAST_ID = "lastId"
        private val lock = Any()

        fun from(context: Context) = NotificationIdManager(context.applicationContext)
    }
}
