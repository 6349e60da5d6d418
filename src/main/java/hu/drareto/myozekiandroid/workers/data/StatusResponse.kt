/*
 * Serializable status result holding a numeric code and its message.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val statusCode: Int,
    val statusMessage: String,
)
