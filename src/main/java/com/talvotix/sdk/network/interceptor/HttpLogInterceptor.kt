/*
 * Logs every OkHttp call through Logger: the request method and URL, the request body when it
 * looks like text, then the response status line and the response body text where it can be read.
 * intercept writes the request body into a local Buffer, passes the call on, and then buffers the
 * whole response source. The logged text is read from clones or decompressed copies of that
 * buffer. isPlaintext decides whether a body is printed, and bodyHasUnknownEncoding skips response
 * bodies whose encoding is neither identity nor gzip. Failures from proceeding are logged and
 * rethrown.
 */
package com.talvotix.sdk.network.interceptor

import com.talvotix.sdk.utils.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.HttpHeaders
import okio.Buffer
import okio.GzipSource

class HttpLogInterceptor : Interceptor {

    /**
     * Fallback charset used when there is no Content-Type or it names no charset.
     */
    private val utf8 = Charset.forName("UTF-8")

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        Logger.log("--> ${request.method()} ${request.url()}")

        val requestBody = request.body()
        if (requestBody != null) {
            val buffer = Buffer()
            // Writes the body into a local buffer so it can be inspected before the call proceeds.
            requestBody.writeTo(buffer)

            var charset = utf8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                charset = contentType.charset(utf8)
            }

            Logger.log("")
            // Binary bodies get only the END marker.
            if (isPlaintext(buffer)) {
                Logger.log(buffer.readString(charset!!))
                Logger.log("--> END ${request.method()}")
            } else {
                Logger.log("--> END ${request.method()}")
            }
        }

        val response: Response

        // The exception is logged and rethrown unchanged, so callers still see the failure.
        try { response = chain.proceed(chain.request()) }
        catch (e: Exception) {
            Logger.logError("<-- HTTP FAILED: $e")
            throw e
        }

        Logger.log("<-- HTTP RESULT: ${response.code()}" +
                (if (response.message().isNullOrEmpty()) "" else " ${response.message()}") +
                " ${response.request().url()}")

        val responseBody = response.body()
        // This is -1 when the length is unknown, so at the check further down only a declared
        // length of 0 suppresses the body text.
        val contentLength = if (responseBody == null) 0L else responseBody.contentLength()
        val headers = response.headers()
        // hasBody is false for responses that carry no body, such as HEAD requests or 204 and 304
        // statuses.
        if (responseBody != null && HttpHeaders.hasBody(response)) {
            if (bodyHasUnknownEncoding(response.headers())) {
                Logger.log("<-- END HTTP (encoded body omitted)")
            } else {
                val source = responseBody.source()
                // source.buffer belongs to the response body, so anything read from it later must
                // work on a clone.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                var buffer = source.buffer

                val gzip = "gzip".equals(headers.get("Content-Encoding").toString(), ignoreCase = true)
                if (gzip) {
                    // Decompresses a clone, so the source buffer stays compressed and unconsumed
                    // for the caller, and buffer is replaced by the inflated copy.
                    GzipSource(buffer.clone()).use { gzippedResponseBody ->
                        buffer = Buffer()
                        buffer.writeAll(gzippedResponseBody)
                    }
                }

                var charset: Charset? = utf8
                val contentType = responseBody.contentType()
                if (contentType != null) {
                    charset = contentType.charset(utf8)
                }

                if (!isPlaintext(buffer)) {
                    Logger.log("")
                    Logger.log("<-- END HTTP")
                    return response
                }

                if (contentLength != 0L) {
                    Logger.log("")
                    // Reading consumes a Buffer, so the clone keeps the body intact when buffer is
                    // still the response's own buffer.
                    Logger.log(buffer.clone().readString(charset!!))
                }

                Logger.log("<-- END HTTP")
            }
        } else { Logger.log("<-- END HTTP") }
        return response
    }

    companion object {
        /**
         * Copies at most the first 64 bytes and decodes up to 16 code points. Any ISO control
         * character that is not whitespace, such as U+0000, means binary. A multi-byte character
         * cut off at the copy boundary raises EOFException, which also returns false. An empty
         * buffer skips the loop and counts as text.
         */
        fun isPlaintext(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                buffer.copyTo(prefix, 0, if (buffer.size < 64) buffer.size else 64)
                var i = 0
                while (i < 16 && !prefix.exhausted()) {
                    val codePoint = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) return false
                    i++
                }
            } catch (_: EOFException) { return false }

            return true
        }

        /**
         * A missing header returns false, while any other value such as "br" returns true.
         */
        private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
            val contentEncoding = headers["Content-Encoding"]
            return (contentEncoding != null
                    && !contentEncoding.equals("identity", ignoreCase = true)
                    && !contentEncoding.equals("gzip", ignoreCase = true))
        }
    }
}
