package com.talvotix.sdk.network

import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.utils.JsonFacade
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/** A non-2xx answer of the SDK's server; [body] is the answer's text. */
class HttpException(code: Int, body: String) : IOException("HTTP $code: $body")

/**
 * Calls the SDK's server at `generalStorage.environment.baseUrl + path`, read when the call runs, so an
 * environment change applies to the next call. The token goes as "Authorization: Bearer <token>".
 * Each Single runs on the io scheduler and gives the answer's text.
 */
class NetworkClient internal constructor(
    private val httpClient: OkHttpClient,
    private val generalStorage: GeneralStorage
) {

    fun get(path: String, token: String? = null): Single<String> = execute(path, token) { get() }

    /** [body] is serialised with JsonFacade. */
    fun post(path: String, body: Any, token: String? = null): Single<String> = execute(path, token) {
        post(RequestBody.create(JSON, JsonFacade.toJson(body)))
    }

    private fun execute(path: String, token: String?, setMethod: Request.Builder.() -> Request.Builder): Single<String> =
        Single.fromCallable {
            val builder = Request.Builder().url(generalStorage.environment.baseUrl + path).setMethod()
            // Without a token, no Authorization header is sent.
            token?.let { builder.header("Authorization", "Bearer $it") }
            // use closes the response, and its body with it, on success and on error.
            httpClient.newCall(builder.build()).execute().use { response ->
                val text = response.body()?.string().orEmpty()
                if (!response.isSuccessful) throw HttpException(response.code(), text)
                text
            }
        }.subscribeOn(Schedulers.io())

    private companion object {
        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    }
}
