/*
 * Builds a ContextRequest from the user config, session counter and media source, and posts it
 * with a token from AuthorizationManager on an IO thread. The reply is parsed into a
 * CampaignsContext and emitted on a subject. As a PublishSubject, it gives subscribers only
 * contexts loaded after they subscribe. A successful load also clears generalStorage.isNewUser, so
 * later requests report an existing user.
 */
package com.talvotix.sdk.core

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.IOException

/**
 * Requests the campaigns context from `campaigns/context` with the token and emits each one received on
 * observeContextLoaded(). A failed load is only logged: the context in use stays.
 */
internal class CampaignsLoader(
    private val networkClient: NetworkClient,
    private val authManager: AuthorizationManager,
    private val generalStorage: GeneralStorage,
    private val sessionCounter: SessionCounter,
    private val userConfig: UserConfig
) {

    /**
     * toSerialized serialises onNext calls coming from the IO threads of overlapping loads.
     */
    private val contextLoadedSubject = PublishSubject.create<CampaignsContext>().toSerialized()

    /**
     * Starts from the stored value; setMediaSource affects only requests built by later load()
     * calls.
     */
    @Volatile
    private var mediaSource: MediaSource = generalStorage.mediaSource

    fun setMediaSource(value: MediaSource) {
        mediaSource = value
    }

    fun observeContextLoaded(): Observable<CampaignsContext> = contextLoadedSubject

    fun load() {
        // The body is built on the calling thread at call time, so values changed after load()
        // don't reach this request.
        val body = ContextRequest(
            userConfig.user.id, userConfig.user.isNewUser, userConfig.application, mediaSource,
            userConfig.usedDefaultCampaignTypes, sessionCounter.getGlobalCounter(), authManager.config.turnOffGeoIP,
            userConfig.language, userConfig.countryCode
        )
        authManager.getToken()
            .flatMap { token -> networkClient.post("campaigns/context", body, token) }
            .map { JsonFacade.fromJson(it, CampaignsContext::class.java) ?: throw IOException("Bad campaigns context: $it") }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { context ->
                    Logger.log("Campaigns context loaded.")
                    generalStorage.isNewUser = false
                    contextLoadedSubject.onNext(context)
                },
                onError = { Logger.logError("Can't load campaigns context.", it) }
            )
    }
}

/**
 * The field names follow the server's JSON keys through SerializedName.
 */
internal data class ContextRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("is_new_user") val isNewUser: Boolean,
    @SerializedName("application") val application: Application,
    @SerializedName("media_source") val mediaSource: MediaSource,
    @SerializedName("used_default_campaign_types") val usedDefaultCampaignTypes: Set<String>,
    @SerializedName("session_number") val sessionNumber: Int,
    @SerializedName("turn_off_geo_ip") val turnOffGeoIP: Boolean,
    @SerializedName("language") val language: String?,
    @SerializedName("country_code") val countryCode: String?
)
