package com.talvotix.sdk.network

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/** What the token request reports besides the ids; the SDK updates it when a setting changes. */
class AuthorizationConfig(var turnOffGeoIP: Boolean)

/**
 * Gets the token every server call carries from `auth/token` and keeps it in generalStorage.authToken.
 * A token fetched before a resetToken() is handed to its caller but not kept.
 */
class AuthorizationManager internal constructor(
    private val networkClient: NetworkClient,
    private val generalStorage: GeneralStorage,
    private val userConfig: UserConfig,
    private val sessionCounter: SessionCounter
) {

    /**
     * Every token request reads this, so a change applies to the next fetch.
     */
    val config = AuthorizationConfig(userConfig.turnOffGeoIP)

    /**
     * resetToken() bumps this. A request that started under an older value hands its token back
     * but does not store it.
     */
    private val generation = AtomicInteger()

    fun resetToken() {
        generation.incrementAndGet()
        generalStorage.authToken = null
    }

    /** Fetches a new token in the background; a failure is logged. */
    fun fetchAuthorizationToken() {
        // The subscription is not kept, so this fetch cannot be cancelled.
        requestToken().subscribeOn(Schedulers.io()).subscribeBy(
            onSuccess = { Logger.log("Authorization token received.") },
            onError = { Logger.logError("Can't fetch authorization token.", it) }
        )
    }

    /** The stored token, else one fetched from the server first. */
    fun getToken(): Single<String> = Single.defer {
        // defer reads the storage at subscription, so a reset between building and subscribing is
        // seen.
        generalStorage.authToken?.let { Single.just(it) } ?: requestToken()
    }

    private fun requestToken(): Single<String> = Single.defer {
        // This is read at subscription, since defer runs the block anew each time. It is compared
        // once the answer arrives.
        val started = generation.get()
        val body = TokenRequest(
            userConfig.user.id, userConfig.application, sessionCounter.getGlobalCounter(),
            config.turnOffGeoIP, generalStorage.adjustId, generalStorage.advertisingId
        )
        networkClient.post("auth/token", body).map { text ->
            val token = JsonFacade.fromJson(text, TokenResponse::class.java)?.token
            // A missing or empty token fails the Single, so an empty token is neither stored nor
            // returned from here.
            if (token.isNullOrEmpty()) throw IOException("No token in the answer: $text")
            if (generation.get() == started) generalStorage.authToken = token
            token
        }
    }
}

internal data class TokenRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("application") val application: Application,
    @SerializedName("session_number") val sessionNumber: Int,
    @SerializedName("turn_off_geo_ip") val turnOffGeoIP: Boolean,
    @SerializedName("adjust_id") val adjustId: String?,
    @SerializedName("advertising_id") val advertisingId: String?
)

internal data class TokenResponse(@SerializedName("token") val token: String?)
