/*
 * Keeps a persisted queue of purchase records and posts each to the validation endpoint with a
 * token from AuthorizationManager. validatePurchase queues a record once, saves, then sends it,
 * and onForeground resends a snapshot of the queue. The lock on this instance guards both
 * collections, and only a successful answer removes a record and saves again.
 */
package com.talvotix.sdk.purchases

import android.content.Context
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.edit
import io.reactivex.rxkotlin.subscribeBy

/**
 * Posts each purchase to `purchases/validate` with the token. A record stays pending, persisted, until
 * the server has taken it; pending records are sent again on each return to the foreground.
 */
internal class PurchaseTracker(
    context: Context,
    private val networkClient: NetworkClient,
    private val authManager: AuthorizationManager
) {

    private val prefs = context.getSharedPreferences("talvotix_purchases", Context.MODE_PRIVATE)
    /**
     * Restored from the saved JSON; a missing or unparsable value gives an empty list, since
     * JsonFacade reads malformed text as null.
     */
    private val pending: MutableList<PurchaseRecord> = prefs.getString(KEY_PENDING, null)
        ?.let { JsonFacade.fromJson(it, Array<PurchaseRecord>::class.java)?.toMutableList() } ?: mutableListOf()
    /**
     * Not persisted; doFinally removes each record whether the call succeeds or fails, so a failed
     * record can be sent again.
     */
    private val inFlight = mutableSetOf<PurchaseRecord>()

    fun validatePurchase(record: PurchaseRecord) {
        synchronized(this) {
            if (record !in pending) {
                pending.add(record)
                save()
            }
        }
        send(record)
    }

    fun onForeground() {
        // Copies under the lock so each send runs outside it while successes remove records.
        synchronized(this) { pending.toList() }.forEach { send(it) }
    }

    fun onBackground() = Unit

    fun reset() = synchronized(this) {
        pending.clear()
        save()
    }

    private fun send(record: PurchaseRecord) {
        // add is false while an equal record is already being sent, so no second request starts
        // for it.
        if (!synchronized(this) { inFlight.add(record) }) return
        authManager.getToken()
            .flatMap { token -> networkClient.post("purchases/validate", record, token) }
            .doFinally { synchronized(this) { inFlight.remove(record) } }
            .subscribeBy(
                onSuccess = { answer ->
                    Logger.log("Purchase ${record.productId} sent for validation: $answer")
                    synchronized(this) {
                        pending.remove(record)
                        save()
                    }
                },
                onError = { Logger.logError("Can't validate purchase ${record.productId}; kept pending.", it) }
            )
    }

    private fun save() = prefs.edit { putString(KEY_PENDING, JsonFacade.toJson(pending)) }

    private companion object {
        const val KEY_PENDING = "pending_purchases"
    }
}
