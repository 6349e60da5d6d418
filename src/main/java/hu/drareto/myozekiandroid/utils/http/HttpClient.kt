/*
 * Sends one blocking HTTP exchange on the IO dispatcher and writes the results back into the
 * HttpDownloadRequest it was given. The request object is the shared state: callers fill in url,
 * headers and either postData or multipartEntities, then read responseCode, responseString and
 * error afterwards. httpRequest wraps doHttpRequest, which adds the multipart boundary to
 * Content-Type, logs the request, opens the connection, sends headers and body, reads the status
 * and body, disconnects and logs the response. Headers must be set before any body is written,
 * because writing the output stream commits them.
 */
package hu.drareto.myozekiandroid.utils.http

import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSource
import hu.drareto.myozekiandroid.utils.log.OzLogSourceWeb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class HttpClient {

    companion object {

        private val logSource: OzLogSource = OzLogSourceWeb.addReference("HttpClient")

        /**
         * Do HTTP request.
         */
        @Suppress("BlockingMethodInNonBlockingContext")
        suspend fun httpRequest(request: HttpDownloadRequest) : Boolean
            = withContext(Dispatchers.IO)
        {
            // Any throwable, including connect and read timeouts, becomes false with its message
            // stored in request.error; responseCode may still hold a status read before the
            // failure.
            try {
                doHttpRequest(request)
                return@withContext true
            }
            catch (t: Throwable) {
                request.error = t.message ?: "Error occurred while making HTTP request."
                return@withContext false
            }
        }

        /**
         * Do HTTP request on current thread.
         */
        private fun doHttpRequest(req: HttpDownloadRequest) {
            // prepare runs before logging and before setupRequestHeaders, so the boundary
            // parameter appears both in the log and in the Content-Type header that is sent.
            prepare(req)

            logHttpRequest(req)
            val con = URL(req.url).openConnection() as HttpURLConnection
            try {
                // Both timeouts are in milliseconds, so the connect and each read wait at most 15
                // seconds.
                con.connectTimeout = 15000
                con.readTimeout = 15000
                setupRequestHeaders(con, req)
                setupPostData(con, req)
                setupMultipartEntities(con, req)

                // Reading responseCode sends the request and waits for the status, so every header
                // and body write has to come before this line.
                req.responseCode = con.responseCode
                // For 4xx and 5xx statuses HttpURLConnection throws from inputStream, so the body
                // of those responses is read from errorStream instead.
                val input = if (req.isSuccessfulResponseCode)
                    con.inputStream
                else
                    con.errorStream

                // errorStream is null when an error response has no body.
                req.responseString = input?.bufferedReader()?.use { it.readText() } ?: ""
            }
            finally {
                con.disconnect()
            }
            // An exception skips this step, so the response is logged only for exchanges that
            // finished reading.
            logHttpResponse(con, req)
        }

        /**
         * Prepare HTTP request for sending.
         */
        private fun prepare(req: HttpDownloadRequest) {
            // With no Content-Type set, the header becomes "multipart/mixed; boundary=boundary".
            // With "multipart/form-data" set, it becomes "multipart/form-data; boundary=boundary".
            // The value must match the "--boundary" delimiters written in setupMultipartEntities.
            if (req.multipartEntities != null) {
                val contentType = req.requestHeaders["Content-Type"]
                    ?: "multipart/mixed"
                req.requestHeaders["Content-Type"] = "$contentType; boundary=boundary"
            }
        }

        /**
         * Setup request headers for HTTP connection.
         */
        private fun setupRequestHeaders(con: HttpURLConnection, req: HttpDownloadRequest) {
            // setRequestProperty replaces any earlier value for the same key, so each map entry
            // yields exactly one header.
            req.requestHeaders.forEach {
                con.setRequestProperty(it.key, it.value)
            }
        }

        /**
         * Setup string form data for HTTP connection.
         */
        private fun setupPostData(con: HttpURLConnection, req: HttpDownloadRequest) {
            req.postData?.let { postData ->
                val bytes = postData.toByteArray(Charsets.UTF_8)
                con.doOutput = true
                // Content-Length is the UTF-8 byte count, not the character count; for example "é"
                // counts as 2 bytes.
                con.setFixedLengthStreamingMode(bytes.size)
                con.outputStream.use {
                    it.write(bytes)
                }
            }
        }

        /**
         * Setup multipart data for HTTP connection.
         */
        private fun setupMultipartEntities(
            con: HttpURLConnection,
            req: HttpDownloadRequest
        ) {
            req.multipartEntities?.let { multipartEntities ->
                con.doOutput = true
                // Chunked mode lets the body be streamed without computing its total length first;
                // 4096 is the chunk size in bytes.
                con.setChunkedStreamingMode(4096)
                con.outputStream.use {
                    // Each part is written as "--boundary", its header lines, a blank line, the
                    // entity's bytes and a trailing CRLF. An empty list yields only the closing
                    // delimiter.
                    multipartEntities.forEach { entity ->
                        it.write("--boundary\r\n".toByteArray(Charsets.US_ASCII))
                        val headers = getHeadersStr(entity.requestHeaders)
                        // Each header line already ends in "\r\n", so this extra "\r\n" leaves the
                        // blank line that separates part headers from the part body.
                        it.write((headers + "\r\n").toByteArray(Charsets.US_ASCII))
                        entity.write(it)
                        it.write("\r\n".toByteArray(Charsets.US_ASCII))
                    }
                    // The trailing "--" after the boundary marks the end of the whole multipart
                    // body.
                    it.write("--boundary--".toByteArray(Charsets.US_ASCII))
                }
            }
        }

        /**
         * Convert header map to header string.
         */
        private fun getHeadersStr(headers: Map<String, String>): String {
            val b = StringBuilder()
            headers.forEach {
                b.append("${it.key}: ${it.value}\r\n")
            }
            return b.toString()
        }

        /**
         * Get status line from HTTP connection.
         */
        private fun getStatusLine(con: HttpURLConnection): String {
            // HttpURLConnection stores the status line under a null key. If no such "HTTP/" entry
            // exists, a status line is rebuilt from the code and message.
            for ((key, value) in con.headerFields) {
                if (key == null) {
                    val status = value.first()
                    if (status.startsWith("HTTP/")) {
                        return status
                    }
                }
            }

            return "HTTP/1.1 ${con.responseCode} ${con.responseMessage}"
        }

        /**
         * Log HTTP request.
         */
        private fun logHttpRequest(req: HttpDownloadRequest) {
            // The method label is only for the log and is inferred from whether postData is set.
            val method = if (req.postData == null) "GET" else "POST"
            val b = StringBuilder()
            b.append("$method ${req.url} HTTP/1.1")
            b.appendLine()
            req.requestHeaders.forEach {
                b.append("${it.key}: ${it.value}")
                b.appendLine()
            }
            if (req.postData != null) {
                b.appendLine()
                b.appendLine(req.postData)
            }
            OzLog.i(logSource, b.toString())
        }

        /**
         * Log HTTP response.
         */
        private fun logHttpResponse(con: HttpURLConnection, req: HttpDownloadRequest) {
            val b = StringBuilder()
            b.append(getStatusLine(con))
            b.appendLine()
            // The null key is skipped because it holds the status line already printed. A header
            // with several values gets one line per value.
            con.headerFields.forEach {
                if (it.key != null)
                    it.value.forEach { value ->
                        b.append("${it.key}: $value")
                        b.appendLine()
                    }
            }
            if (req.responseString != null) {
                b.appendLine()
                b.appendLine(req.responseString)
            }
            OzLog.i(logSource, b.toString())
        }
    }
}
