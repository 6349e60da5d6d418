/*
 * Serializable payload pairing a device's identity, app version and API key hash with a list of
 * notification-viewed entries.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationViewedRequest(
    val apiKeyHash: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val entries: List<NotificationViewedEntry>,
)
