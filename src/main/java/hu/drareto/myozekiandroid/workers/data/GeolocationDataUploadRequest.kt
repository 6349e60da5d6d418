/*
 * Serializable payload holding one location fix with its accuracy, tagged with the sending
 * device's identifier and API key hash.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class GeolocationDataUploadRequest(
    val apiKeyHash: String,
    val deviceId: String,
    val provider: String,
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float
)
