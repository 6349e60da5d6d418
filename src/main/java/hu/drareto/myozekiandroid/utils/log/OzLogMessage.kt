/*
 * Holds one timestamped log message. toString renders it as a line in local time with the level's
 * first letter and the source name, such as "... D/App: text", which is the form the file consumer
 * writes.
 */
package hu.drareto.myozekiandroid.utils.log

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One log message. Its string form carries the time, so two messages of the same text differ.
 */
class OzLogMessage(
    val time: Long,
    val level: OzLogLevel,
    val source: OzLogSource,
    val text: String
) {
    override fun toString() =
        "${TIME_FORMAT.format(Instant.ofEpochMilli(time))} ${level.name.first()}/${source.name}: $text"

    companion object {
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())
    }
}
