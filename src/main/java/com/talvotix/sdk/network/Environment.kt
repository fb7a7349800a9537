package com.talvotix.sdk.network

/**
 * The backend of each environment. The system property talvotix.server.url, when set, points every
 * environment at that server instead (the stub server of runs and tests).
 */
enum class Environment(private val url: String) {
    PROD("https://api.talvotix.com/"),
    STAGE("https://stage-api.talvotix.com/");

    /**
     * This is a getter, not a stored value, so the system property is read on every call.
     */
    val baseUrl: String
        get() = System.getProperty("talvotix.server.url") ?: url
}
