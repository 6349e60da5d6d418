/*
 * Holds notification download settings decoded from JSON: the list, channel and viewed URLs,
 * switches for UDP, FCM and HTTP polling with their parameters, and a Google services JSON string.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization rejects input missing any key; three URLs
 * and the Google string read differently named JSON keys.
 */
@Serializable
data class NotificationDownloadConfiguration(
    @SerialName("urlNotifList")            val listUrl: String,

    @SerialName("urlChannelList")          val channelListUrl: String,

    @SerialName("urlNotifViewed")          val viewedUrl: String,

    val udpClientEnabled: Boolean,
    val udpServerAddress: String,
    val udpServerPort: Int,
    val udpPingInterval: Int,

    val fcmClientEnabled: Boolean,

    val httpPollingEnabled: Boolean,
    val httpPollingInterval: Int,
    val foregroundServiceEnabled: Boolean,

    @SerialName("googleServicesJsonString")
    val googleServicesJsonStr: String
)
