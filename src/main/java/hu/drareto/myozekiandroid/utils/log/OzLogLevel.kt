/*
 * Maps the app's log levels to logcat priorities; Fatal uses the assert priority.
 */
package hu.drareto.myozekiandroid.utils.log

import android.util.Log

/**
 * Severity of a log message; [priority] is its logcat priority.
 */
enum class OzLogLevel(val priority: Int) {
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warn(Log.WARN),
    Error(Log.ERROR),
    Fatal(Log.ASSERT)
}
