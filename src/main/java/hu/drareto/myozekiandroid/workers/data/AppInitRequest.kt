/*
 * Serializable payload of device identifier, device name and app version.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class AppInitRequest(
  val deviceId: String,
  val deviceName: String,
  val appVersion: String
)
