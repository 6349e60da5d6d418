/*
 * Kotlinx-serializable payload pairing a channel configuration id with its notification entries
 * and the ids still unviewed.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListResponse(
    val channelConfigurationId: String,
    val unviewedIds: List<String>,
    val entries: List<NotificationEntry>
)
