/*
 * Gives one call per level. Each call stamps the current time, puts the throwable's stack trace on
 * a new line after the text, and hands the message to OzSystemLogger, which sends it to logcat and
 * the consumers.
 */
package hu.drareto.myozekiandroid.utils.log

/**
 * The app's logging calls.
 */
object OzLog {
    fun d(source: OzLogSource, text: String, throwable: Throwable? = null) =
        log(OzLogLevel.Debug, source, text, throwable)

    fun i(source: OzLogSource, text: String, throwable: Throwable? = null) =
        log(OzLogLevel.Info, source, text, throwable)

    fun w(source: OzLogSource, text: String, throwable: Throwable? = null) =
        log(OzLogLevel.Warn, source, text, throwable)

    fun e(source: OzLogSource, text: String, throwable: Throwable? = null) =
        log(OzLogLevel.Error, source, text, throwable)

    private fun log(level: OzLogLevel, source: OzLogSource, text: String, throwable: Throwable?) {
        // Without a throwable the text stays as given.
        val fullText = if (throwable == null) text else text + "\n" + throwable.stackTraceToString()
        OzSystemLogger.log(OzLogMessage(System.currentTimeMillis(), level, source, fullText))
    }
}
