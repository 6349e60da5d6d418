/*
 * Serializable record that carries a key hash, device and app details, and a list of known
 * notification ids.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListRequest(
    val apiKeyHash: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val knownIds: List<String>,
)
