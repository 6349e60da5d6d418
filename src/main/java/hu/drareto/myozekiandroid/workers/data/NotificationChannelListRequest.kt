/*
 * Serializable payload that identifies the device, its name, app version and hashed API key;
 * deviceToken may be null.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationChannelListRequest(
    val apiKeyHash: String,
    val deviceId: String,
    val deviceToken: String?,
    val deviceName: String,
    val appVersion: String
)
