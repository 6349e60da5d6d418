package hu.drareto.myozekiandroid.utils

import android.content.Context

/**
 * The activity's side of [TaskManager]: it hears of stored tasks and runs or drops them.
 */
class TaskManagerActivity(context: Context) : TaskManager(context) {
    fun registerCallbackTaskStored(callback: () -> Unit) {
        callbackTaskStored = callback
    }

    fun unregisterCallbackTaskStored() {
        callbackTaskStored = null
    }

    fun getStoredTasks(): List<String> =
        preferences.getStringSet(KEY_STORED_TASKS, emptySet())!!.sorted()

    fun removeStoredTasks(tasks: List<String>) = synchronized(lock) {
        val remaining = preferences.getStringSet(KEY_STORED_TASKS, emptySet())!! - tasks.toSet()
        preferences.edit().putStringSet(KEY_STORED_TASKS, remaining).commit()
    }
}
