/*
 * Collects analytics events and turns each one into a Gson JSON tree tagged with its EventType
 * key. It adds them to an in-memory queue that is written to SharedPreferences after every change,
 * so unsent events survive a restart. The track methods stamp each event with the current
 * subscription and in-app statuses, the shared level state and the session id. send() posts the
 * oldest batch with a token from AuthorizationManager on an IO thread and removes the batch only
 * on success. A sending flag keeps a single request in flight, and nothing is sent before start().
 */
package com.talvotix.sdk.analytics

import android.app.Application
import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.analytics.events.AdsImpressionEvent
import com.talvotix.sdk.analytics.events.AppInstallEvent
import com.talvotix.sdk.analytics.events.CampaignImpressionEvent
import com.talvotix.sdk.analytics.events.CustomSessionEvent
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.analytics.events.FirebaseMappingEvent
import com.talvotix.sdk.analytics.events.ImpressionFailEvent
import com.talvotix.sdk.analytics.events.MailingStatusMappingEvent
import com.talvotix.sdk.analytics.events.ProductPurchaseEvent
import com.talvotix.sdk.analytics.events.TransactionEvent
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.edit
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Builds the analytics events, keeps them in a persistent queue and sends them to the server in
 * batches (at most batchSize a request) once start() was called: periodically, as soon as
 * batchSize events are queued, and when the app goes to the background. Sent events leave the
 * queue only when the server accepted them.
 */
internal class AnalyticsTracker(
    context: Application,
    private val networkClient: NetworkClient,
    private val authManager: AuthorizationManager,
    private val generalStorage: GeneralStorage
) {
    /**
     * Events are stored already converted to JSON trees, so the persisted queue can be read back
     * without knowing each event class.
     */
    private data class QueuedEvent(@SerializedName("type") val type: String, @SerializedName("data") val data: JsonElement)

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Relies on prefs being initialised on the line above; events restored from the previous run
     * wait here until start() sends them.
     */
    private val queue: MutableList<QueuedEvent> = loadQueue()
    /**
     * One mutable instance, handed out by getLevelState(); whatever values it holds when an event
     * is built are copied into that event.
     */
    private val levelState = LevelStateInfo()
    @Volatile private var config = AnalyticsConfiguration()
    @Volatile private var subscription = SubscriptionState.INACTIVE
    @Volatile private var inApp = InAppStatus.NEVER_PURCHASED
    @Volatile private var sessionId = newSessionId()
    @Volatile private var started = false
    /**
     * Set by onBackground so that only the next onForeground, not every one, starts a new session
     * id.
     */
    private var wasInBackground = false
    private var sending = false // guarded by queue
    private var timer: Disposable? = null

    fun setSubscriptionStatus(value: SubscriptionState) { subscription = value }

    fun setInAppStatus(value: InAppStatus) { inApp = value }

    fun getLevelState(): LevelStateInfo = levelState

    /**
     * Later calls return at once; the first begins a new session, schedules periodic sends and
     * flushes whatever queue was restored.
     */
    fun start() {
        if (started) return
        started = true
        sessionId = newSessionId()
        restartTimer()
        send()
    }

    /** A return from the background starts a new session. */
    fun onForeground() {
        if (wasInBackground) {
            wasInBackground = false
            sessionId = newSessionId()
        }
    }

    fun onBackground() {
        wasInBackground = true
        send()
    }

    /**
     * Before start() only the stored config changes; start() then builds the timer with its
     * interval.
     */
    fun setupAnalyticsConfig(config: AnalyticsConfiguration) {
        this.config = config
        if (started) restartTimer()
    }

    fun resetAnalyticsConfig() = setupAnalyticsConfig(AnalyticsConfiguration())

    /** Drops every queued event. */
    fun reset() {
        synchronized(queue) {
            queue.clear()
            saveQueue()
        }
    }

    /**
     * IMPRESSION_FAIL reads the reason from data[ImpressionFailEvent.FAIL_REASON]; the purchase types
     * read a PurchaseInfo from data[ProductPurchaseEvent.PURCHASE_INFO].
     */
    fun track(type: EventType, impression: Impression, data: Map<String, Any>? = null) {
        // Statuses are read once here, so the event built in this call carries one consistent pair
        // of values.
        val sub = subscription.stringValue
        val app = inApp.stringValue
        val event: EventModel = when (type) {
            EventType.IMPRESSION, EventType.CLICK, EventType.ADS_CLICK ->
                CampaignImpressionEvent.create(impression, sub, app, levelState, sessionId)
            // A missing reason becomes an empty string instead of dropping the event.
            EventType.IMPRESSION_FAIL -> ImpressionFailEvent.create(impression,
                data?.get(ImpressionFailEvent.FAIL_REASON)?.toString() ?: "", sub, app, levelState)
            EventType.TRIAL_ACTIVATION, EventType.PAID_SUBSCRIPTION_ACTIVATION, EventType.IN_APP -> {
                val purchase = data?.get(ProductPurchaseEvent.PURCHASE_INFO) as? PurchaseInfo
                // Nothing is queued without a PurchaseInfo; the safe cast also gives null for a
                // value of any other type.
                if (purchase == null) {
                    Logger.logError("Can't track ${type.key}: purchase info is missing.")
                    return
                }
                ProductPurchaseEvent.create(impression, purchase, sub, app, levelState, sessionId)
            }
            else -> {
                // Types such as TRANSACTION or APP_INSTALL are built by their own methods and are
                // refused here with a log line.
                Logger.logError("Can't track ${type.key} for an impression.")
                return
            }
        }
        enqueue(type, event)
    }

    fun track(type: EventType, impressions: List<Impression>) = impressions.forEach { track(type, it) }

    fun trackAdsEvent(type: EventType, impression: Impression, data: AdsImpressionData) {
        val sub = subscription.stringValue
        val app = inApp.stringValue
        // The event is chosen by the data's concrete class; type only sets the key stored with it
        // in the queue.
        val event = when (data) {
            is ApplovinImpressionData -> AdsImpressionEvent.create(impression, data, sub, app, levelState, sessionId)
            is IronSourceImpressionData -> AdsImpressionEvent.create(impression, data, sub, app, levelState, sessionId)
            else -> {
                Logger.logError("Can't track ${type.key}: unknown impression data $data")
                return
            }
        }
        enqueue(type, event)
    }

    /** One TransactionEvent per bonus, all with the transaction's id. */
    fun trackTransaction(transaction: Transaction, bonuses: List<BonusInfo>,
                         product: ProductInfo? = null, linkedImpression: Impression? = null) {
        // An empty bonus list queues nothing.
        bonuses.forEach { bonus ->
            enqueue(EventType.TRANSACTION, TransactionEvent.create(transaction, bonus, generalStorage.sessionNumber,
                linkedImpression, product, subscription, inApp, levelState, sessionId))
        }
    }

    fun trackCustomSessionEvent(event: String, params: Map<String, Any>?) {
        enqueue(EventType.CUSTOM_SESSION_EVENT, CustomSessionEvent.create(event, params, subscription.stringValue,
            inApp.stringValue, levelState, generalStorage.sessionNumber, sessionId))
    }

    fun trackAppInstallEvent(installedApps: Set<String>) =
        enqueue(EventType.APP_INSTALL, AppInstallEvent(installedApps.toList(), sessionId))

    fun trackFirebaseMappingEvent(id: String) =
        enqueue(EventType.FIREBASE_MAPPING, FirebaseMappingEvent(id, sessionId))

    fun trackMailingStatusMappingEvent(email: String) =
        enqueue(EventType.MAILING_STATUS_MAPPING, MailingStatusMappingEvent(email, sessionId))

    private fun enqueue(type: EventType, event: EventModel) {
        val full = synchronized(queue) {
            queue.add(QueuedEvent(type.key, JsonFacade.gson.toJsonTree(event)))
            saveQueue()
            // Example: with batchSize 20, adding the 20th event makes full true, so a send starts
            // at once instead of waiting for the timer.
            queue.size >= config.batchSize
        }
        Logger.log("Analytics event queued: ${type.key}")
        if (full) send()
    }

    /** Sends the oldest batch, then the next ones while the server accepts them. */
    private fun send() {
        // Before start() events only accumulate in the queue.
        if (!started) return
        val batch = synchronized(queue) {
            // This return leaves send itself; checking and setting sending under the lock stops
            // two callers from both starting a request.
            if (sending || queue.isEmpty()) return
            sending = true
            // take copies the first events, so the queue can keep growing during the request; a
            // batchSize below 1 still sends one event.
            queue.take(config.batchSize.coerceAtLeast(1))
        }
        authManager.getToken()
            .flatMap { token -> networkClient.post(EVENTS_PATH, mapOf("events" to batch), token) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = {
                    Logger.log("Analytics: ${batch.size} events sent.")
                    val more = synchronized(queue) {
                        // Removes by identity the exact objects sent, so events queued during the
                        // request stay, and after reset() nothing is removed.
                        queue.removeAll { queued -> batch.any { it === queued } }
                        saveQueue()
                        sending = false
                        // Example: batchSize 20 with 45 queued sends 20, then 20, then 5, each
                        // after the previous success.
                        queue.isNotEmpty()
                    }
                    if (more) send()
                },
                onError = { e ->
                    synchronized(queue) { sending = false }
                    Logger.logError("Can't send analytics events; ${batch.size} kept for later.", e)
                }
            )
    }

    private fun restartTimer() {
        timer?.dispose()
        // An interval of 0 or less becomes 1 second; disposing the old timer first leaves only one
        // periodic sender.
        val period = config.sendIntervalSeconds.coerceAtLeast(1)
        timer = Observable.interval(period, TimeUnit.SECONDS, Schedulers.io()).subscribeBy(onNext = { send() })
    }

    private fun loadQueue(): MutableList<QueuedEvent> {
        val json = prefs.getString(KEY_QUEUE, null) ?: return mutableListOf()
        // A missing entry or a null parse result gives an empty queue.
        return JsonFacade.fromJson<List<QueuedEvent>>(json, object : TypeToken<List<QueuedEvent>>() {}.type)
            ?.toMutableList() ?: mutableListOf()
    }

    /**
     * Every caller holds the queue lock, so the saved JSON matches the list at that moment.
     */
    private fun saveQueue() = prefs.edit { putString(KEY_QUEUE, JsonFacade.toJson(queue)) }

    /**
     * A random UUID string, replaced at start() and on each return from the background.
     */
    private fun newSessionId() = UUID.randomUUID().toString()

    private companion object {
        const val PREFS_NAME = "talvotix_analytics"
        const val KEY_QUEUE = "events_queue"
        const val EVENTS_PATH = "analytics/events"
    }
}
