/*
 * Holds one notification channel's settings as plain serializable values, with importance and
 * lock-screen visibility kept as raw integers.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
data class NotificationChannelEntry(
    val id: String,
    val name: String,
    val importance: Int,
    val enableVibration: Boolean,
    val bypassDnd: Boolean,
    val description: String,
    val disableSound: Boolean,
    val lockScreenVisibility: Int,
    val showBadge: Boolean,
)
