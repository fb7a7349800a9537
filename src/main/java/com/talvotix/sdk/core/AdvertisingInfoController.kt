package com.talvotix.sdk.core

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Reads the advertising id through Google Play services off the main thread and keeps it in
 * generalStorage.advertisingId; a new id renews the token, whose request carries it. Without Play
 * services the failure is logged and the SDK goes on without the id.
 */
internal class AdvertisingInfoController(
    private val context: Context,
    private val generalStorage: GeneralStorage,
    private val authManager: AuthorizationManager
) {

    fun setup() {
        // getAdvertisingIdInfo blocks, so it runs on the io scheduler. A null id becomes empty,
        // and an empty or unchanged id changes nothing.
        Single.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { id ->
                    if (id.isNotEmpty() && id != generalStorage.advertisingId) {
                        // Stored before the token is renewed, so the new token request can carry
                        // it.
                        generalStorage.advertisingId = id
                        authManager.resetToken()
                        authManager.fetchAuthorizationToken()
                    }
                },
                onError = { Logger.logError("Can't read the advertising id.", it) }
            )
    }
}
