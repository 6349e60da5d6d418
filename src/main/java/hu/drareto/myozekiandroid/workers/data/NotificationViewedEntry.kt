/*
 * Kotlinx-serializable record pairing a notification id with a Long timestamp.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationViewedEntry(
    val id: String,
    val timestamp: Long
)
