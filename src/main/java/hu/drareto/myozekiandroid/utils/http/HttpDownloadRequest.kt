/*
 * Carries one HTTP request's inputs (url, headers, form or multipart body) and the status, body
 * and error that HttpClient fills in.
 */
package hu.drareto.myozekiandroid.utils.http

class HttpDownloadRequest(val url: String) {

    var error: String? = null

    /**
     * responseCode starts at 0, so this is false until a real status has been stored.
     */
    val isSuccessfulResponseCode: Boolean
        get() = responseCode in 200..299

    val requestHeaders = mutableMapOf<String, String>()

    var postData: String? = null

    var multipartEntities: List<MultipartEntity>? = null

    var responseCode: Int = 0

    var responseString: String? = null
    
}
