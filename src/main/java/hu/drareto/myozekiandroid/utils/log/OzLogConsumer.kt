/*
 * A single-method interface, so a lambda can serve as a consumer.
 */
package hu.drareto.myozekiandroid.utils.log

/**
 * Receives the messages of the sources that it is registered for.
 */
fun interface OzLogConsumer {
    fun consume(message: OzLogMessage)
}
