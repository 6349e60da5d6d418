/*
 * Buffers messages until a reader takes them. getCache hands over the batch and empties the buffer
 * in one locked step, so no message is returned twice or lost between the two steps.
 */
package hu.drareto.myozekiandroid.utils.log.consumers

import hu.drareto.myozekiandroid.utils.log.OzLogConsumer
import hu.drareto.myozekiandroid.utils.log.OzLogMessage

/**
 * Keeps the messages until they are taken.
 */
class OzLogConsumerMemory : OzLogConsumer {
    private val cache = mutableListOf<OzLogMessage>()

    @Synchronized
    override fun consume(message: OzLogMessage) {
        cache.add(message)
    }

    /**
     * The messages that arrived since the last call.
     */
    @Synchronized
    fun getCache(): List<OzLogMessage> = cache.toList().also { cache.clear() }
}
