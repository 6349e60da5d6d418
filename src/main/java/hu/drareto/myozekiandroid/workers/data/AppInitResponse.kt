/*
 * Serializable holder for two base URLs plus a Long validity limit.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class AppInitResponse(
  val browserBaseUrl: String,
  val notificationServiceBaseUrl: String,
  val baseUrlValidUntil: Long
)
