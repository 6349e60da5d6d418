/*
 * Serializable reply holding a configuration ID, a download configuration stored under the serial
 * name "config", and a list of channel entries.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationChannelListResponse(
    val configurationId: String,
    @SerialName("config") val configuration: NotificationDownloadConfiguration,
    val entries: List<NotificationChannelEntry>
)
