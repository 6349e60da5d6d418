/*
 * Serializable payload naming a log source, alongside the device identifier and API key hash.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class LogUploadRequest(val apiKeyHash: String, val deviceId: String, val logSourceName: String)
