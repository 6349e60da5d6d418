/*
 * Serializable record of a single notification, which kotlinx.serialization encodes and decodes as
 * one whole object.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationEntry(
    val id: String,
    val channelId: String,
    val timestamp: Long,
    val title: String,
    val content: String,
    val url: String,
)
