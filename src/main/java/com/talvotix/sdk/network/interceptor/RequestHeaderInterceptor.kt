package com.talvotix.sdk.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the headers every call to the SDK's server carries: JSON in and out, and the platform. */
class RequestHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value the request already had under these names, rather than
        // adding a second one.
        val request = chain.request().newBuilder()
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("X-Platform", "android")
            .build()
        return chain.proceed(request)
    }
}
