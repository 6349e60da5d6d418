/*
 * Pairs an integer error code with its message; @Serializable lets kotlinx.serialization encode or
 * decode it.
 */
package hu.drareto.myozekiandroid.workers.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val errorCode: Int, val errorMessage: String)
