/*
 * Groups an API key hash, device ID and device token into one kotlinx-serializable value.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenUploadRequest(
    val apiKeyHash: String,
    val deviceId: String,
    val deviceToken: String
)
