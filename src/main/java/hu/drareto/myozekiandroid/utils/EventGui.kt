package hu.drareto.myozekiandroid.utils

/**
 * A value for the GUI that is to be handled once.
 */
class EventGui<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }

    fun peekContent(): T = content
}
