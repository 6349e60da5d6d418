/*
 * Routes log messages. Every message goes to logcat, then to the consumers of its own source and
 * of each source reached by following references. Both maps are guarded by the object's lock, and
 * the consumers are called outside it.
 */
package hu.drareto.myozekiandroid.utils.log

import android.util.Log
import hu.drareto.myozekiandroid.utils.log.consumers.OzLogConsumerFile

/**
 * Hands each message to logcat and to the consumers of its source and of the sources that it refers to.
 */
object OzSystemLogger {
    /**
     * Consumers per source, in the order they were registered.
     */
    private val consumers = mutableMapOf<OzLogSource, MutableList<OzLogConsumer>>()
    private val references = mutableMapOf<OzLogSource, OzLogSource>()

    @Synchronized
    fun registerConsumer(source: OzLogSource, consumer: OzLogConsumer) {
        consumers.getOrPut(source) { mutableListOf() }.add(consumer)
    }

    @Synchronized
    fun unregisterConsumer(consumer: OzLogConsumer) {
        consumers.values.forEach { it.remove(consumer) }
    }

    /**
     * Messages of [source] reach the consumers of [target] too.
     */
    @Synchronized
    fun setReference(source: OzLogSource, target: OzLogSource) {
        references[source] = target
    }

    @Synchronized
    fun getFileConsumer(source: OzLogSource): OzLogConsumerFile? =
        consumers[source]?.firstNotNullOfOrNull { it as? OzLogConsumerFile }

    /**
     * The last messages that the file consumer of [source] wrote.
     */
    fun getFileConsumerCache(source: OzLogSource): List<OzLogMessage> =
        getFileConsumer(source)?.getCache() ?: emptyList()

    fun log(message: OzLogMessage) {
        Log.println(message.level.priority, message.source.name, message.text)
        val targets = synchronized(this) {
            val visited = mutableSetOf<OzLogSource>()
            var source: OzLogSource? = message.source
            // Follows the reference chain. visited.add returns false on a repeated source, so a
            // cycle such as A to B to A stops after two steps.
            while (source != null && visited.add(source)) {
                source = references[source]
            }
            visited.flatMap { consumers[it].orEmpty() }
        }
        // Consumers run outside the lock, so a slow file write doesn't block registration or the
        // routing done by other threads.
        targets.forEach { it.consume(message) }
    }
}
