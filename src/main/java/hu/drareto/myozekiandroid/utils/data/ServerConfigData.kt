/*
 * Groups the UDP, FCM, HTTP polling and foreground service settings into one immutable value.
 */
package hu.drareto.myozekiandroid.utils.data

import kotlinx.serialization.Serializable

/**
 * Supports both kotlinx and Java serialization, so either mechanism can carry the same instance.
 */
@Serializable
data class ServerConfigData(
    val udpClientEnabled: Boolean,
    val udpServerAddress: String,
    val udpServerPort: Int,
    val udpPingInterval: Int,
    val fcmClientEnabled: Boolean,
    val httpPollingEnabled: Boolean,
    val httpPollingInterval: Int,
    val foregroundServiceEnabled: Boolean
) : java.io.Serializable
