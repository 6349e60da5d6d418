/*
 * Makes JSON calls over HTTP: postJson encodes the body and sets the content type, sendRequest
 * sends it and turns a failed connection or a non-success status into an IOException, and the
 * answer is decoded with httpJson.
 */
package hu.drareto.myozekiandroid.utils.http

import hu.drareto.myozekiandroid.workers.data.ErrorResponse
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Unknown keys in answers are skipped, so extra server fields don't break decoding.
 */
val httpJson = Json { ignoreUnknownKeys = true }

/**
 * Sends [request] and gives back the answer's body; throws with the server's error message, or the
 * connection's, when it fails.
 */
suspend fun sendRequest(request: HttpDownloadRequest): String {
    if (!HttpClient.httpRequest(request)) throw IOException(request.error)
    val body = request.responseString ?: ""
    if (!request.isSuccessfulResponseCode) {
        val error = runCatching { httpJson.decodeFromString<ErrorResponse>(body).errorMessage }
        // An error body that doesn't decode as ErrorResponse, an empty one included, gives a
        // message such as "HTTP 503".
        throw IOException(error.getOrDefault("HTTP ${request.responseCode}"))
    }
    return body
}

/**
 * Posts [body] as JSON to [url] and decodes the answer.
 */
suspend inline fun <reified Request, reified Response> postJson(url: String, body: Request): Response {
    val request = HttpDownloadRequest(url)
    request.requestHeaders["Content-Type"] = "application/json"
    request.postData = httpJson.encodeToString(body)
    return httpJson.decodeFromString(sendRequest(request))
}
