package com.talvotix.sdk.core

import com.talvotix.sdk.core.lto.LtoPrefsStorage
import com.talvotix.sdk.counter.CounterStorage
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.currentDay
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.TemporaryLimitsGroup
import com.talvotix.sdk.model.nestedCampaignType
import com.talvotix.sdk.model.supportNestedAdsCampaigns
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Remembers what was served (last request per campaign type, clicked products) and counts what
 * happened: impressions per campaign and per campaign type, served requests per event, clicks,
 * purchases, reward, bonus and ordinary product grants, each globally, per session and per day
 * (persisted in CounterStorage; session and daily counters start from zero in a new session / day).
 */
internal class CampaignsTracker(
    private val sessionCounter: SessionCounter,
    @Suppress("UNUSED_PARAMETER") generalStorage: GeneralStorage,
    private val ltoPrefs: LtoPrefsStorage,
    private val counterStorage: CounterStorage,
    private val limitsHolder: LimitsHolder
) {
    /** Counts per name and scope; ACTIVATION is the current LTO activation. */
    inner class Counter(private val kind: String, private val activation: ((String) -> Int)? = null) {
        /**
         * With an activation source, ACTIVATION reads come from LtoPrefsStorage, and
         * counterStorage is not consulted for that scope.
         */
        fun getValue(name: String, type: NestedCounterType): Int =
            if (type == NestedCounterType.ACTIVATION && activation != null) activation.invoke(name)
            else counterStorage.get(key(type, name))

        /**
         * One call bumps every scope at once. For example, the click of "promo" in session 3 bumps
         * "g.click.promo", "s3.click.promo", "d<day>.click.promo" and "a.click.promo". The "a."
         * key is skipped when an activation source exists, because LtoPrefsStorage counts those.
         */
        internal fun increment(name: String) = NestedCounterType.values().forEach {
            if (it != NestedCounterType.ACTIVATION || activation == null) counterStorage.increment(key(it, name))
        }

        /**
         * The key is scope + kind + "." + name. resetActivationCounters depends on this:
         * "a.nested.x.y" gives "x.y" after two substringAfter('.') calls, so names may contain
         * dots.
         */
        private fun key(type: NestedCounterType, name: String) = "${scope(type)}$kind.$name"
    }

    /** Impressions per campaign name (nested names for nested ads impressions). */
    val impressionCounter = Counter("impression", ltoPrefs::getImpressionsPerActivation)
    /** Impressions per CampaignType.rawValue. */
    val campaignTypeCounter = Counter("type")
    /** Served requests per event name. */
    val eventCounter = Counter("event")
    /** Clicks per campaign name. */
    val clickCounter = Counter("click")
    /** Reward grants per campaign name. */
    val rewardsGrantedCounter = Counter("reward", ltoPrefs::getRewardGrantsPerActivation)
    /** Bonus grants per campaign name. */
    val bonusGrantedCounter = Counter("bonus", ltoPrefs::getBonusGrantsPerActivation)
    /** Purchases, grants and uses of the product of each nested campaign, per nested campaign name. */
    val nestedCampaignCounter = Counter("nested")

    /** The campaigns CampaignsProvider serves from (remote/stored, then defaults), set by it; read by CampaignUpdateHandler. */
    @Volatile var campaigns: List<Campaign> = emptyList()

    /** Every product purchased, granted or used. */
    val allUsedProducts: Set<String>
        get() = counterStorage.getStringSet(USED_PRODUCTS)

    /**
     * One request per type, so a new served campaign of a type replaces the previous one.
     */
    private val lastRequests = ConcurrentHashMap<CampaignType, CampaignImpression>()
    /** Requests with a tracked impression, the latest last. */
    private val impressedRequests = CopyOnWriteArrayList<CampaignImpression>()
    /**
     * Only the last product clicked per type, and the type each product was last clicked in.
     */
    private val clickedProducts = ConcurrentHashMap<CampaignType, String>()
    private val clickedTypes = ConcurrentHashMap<String, CampaignType>()
    /**
     * Stays REWARDED_VIDEO until a served campaign sets it.
     */
    @Volatile private var lastPresentedRewardType = CampaignType.REWARDED_VIDEO
    /**
     * No replay: subscribers only see purchases made after they subscribe.
     */
    private val purchasedProductsSubject = PublishSubject.create<Unit>()

    /**
     * Session keys embed the session number, so a new session's counters start at zero anyway.
     * This only removes the old keys from storage, now and on every session change.
     */
    init {
        removeStaleCounters()
        sessionCounter.observeSessionChanged().subscribe { removeStaleCounters() }
    }

    /** Called by CampaignsProvider when it serves a campaign: counts the event and keeps the request. */
    fun onCampaignProvided(request: CampaignImpression) {
        // Events are counted when served, before any impression.
        eventCounter.increment(request.eventName)
        val type = request.campaign.type
        lastRequests[type] = request
        // A rewarded video belongs to a rewarded-video campaign or to one offering rewarded nested products.
        if (type == CampaignType.REWARDED_VIDEO || (type.supportNestedAdsCampaigns &&
                    request.campaign.nestedCampaigns.orEmpty().any { it.type == ProductType.REWARDED })) {
            lastPresentedRewardType = type
        }
    }

    fun getLastCampaignRequest(type: CampaignType): CampaignImpression? = lastRequests[type]

    fun getLastPresentedRewardType(): CampaignType = lastPresentedRewardType

    /**
     * The type count and impression time are recorded even without a served request. Only the
     * per-campaign count needs one.
     */
    fun trackImpression(type: CampaignType) {
        val request = lastRequests[type]
        countTypeImpression(type)
        if (request == null) {
            Logger.logError("Impression of $type counted without a served campaign.")
            return
        }
        impressionCounter.increment(request.campaign.name)
        (request.campaign as? ILtoCampaign)?.let { ltoPrefs.incrementImpressionsPerActivation(it.offerName) }
        // Keeps one request per type, moved to the end, so reversed() searches find the latest
        // impression first.
        impressedRequests.removeIf { it.campaign.type == type }
        impressedRequests.add(request)
    }

    /** An ads impression of the nested campaign whose product was last clicked in the campaign of [type]. */
    fun trackNestedAdsImpression(type: CampaignType) {
        // Types without a nested campaign type are ignored.
        val nestedType = type.nestedCampaignType ?: return
        countTypeImpression(nestedType)
        // The nested campaign is chosen by the product last clicked in [type]. Without a served
        // request no per-name count is made.
        lastRequests[type]?.nestedCampaign(clickedProducts[type])?.let { impressionCounter.increment(it.name) }
    }

    fun trackClick(type: CampaignType, productId: String? = null) {
        // The click is counted per campaign only when a campaign of [type] was served. The product
        // is remembered either way.
        lastRequests[type]?.let { clickCounter.increment(it.campaign.name) }
        if (productId != null) {
            clickedProducts[type] = productId
            clickedTypes[productId] = type
        }
    }

    fun getClickedProductId(type: CampaignType): String? = clickedProducts[type]

    fun getClickedCampaignType(productId: String): CampaignType? = clickedTypes[productId]

    fun getLastImpression(campaign: Campaign, isDefault: Boolean, eventName: String,
                          productId: String?, params: Map<String, String>?, creativeId: String?): Impression =
        impression(campaign.name, campaign.type, isDefault, eventName, productId, params, creativeId)

    fun getLastImpression(type: CampaignType, name: String, isDefault: Boolean, eventName: String,
                          productId: String?, params: Map<String, String>?, creativeId: String?): Impression =
        impression(name, type, isDefault, eventName, productId, params, creativeId)

    /** The last impression of a campaign offering [productId], named after its nested campaign if any. */
    fun getLastImpressionByProduct(productId: String): Impression? =
        impressedRequests.reversed().firstOrNull { it.offers(productId) }?.let { r ->
            getLastImpression(r.campaign, r.isDefaultCampaign, r.eventName, productId, r.eventParams, r.creativeId)
                .copy(campaignName = r.nestedCampaign(productId)?.name ?: r.campaign.name)
        }

    /**
     * No campaign type, so both type impression numbers are 0.
     */
    fun getExternalSubscriptionImpression(productId: String): Impression =
        impression(EXTERNAL_SUBSCRIPTION, null, false, EXTERNAL_SUBSCRIPTION, productId, null, null)

    fun getExternalInAppImpression(productId: String): Impression =
        impression(EXTERNAL_IN_APP, null, false, EXTERNAL_IN_APP, productId, null, null)

    fun trackSubscriptionPurchase(productId: String) = trackPurchase(productId, SUBSCRIPTIONS)

    fun trackInAppPurchase(productId: String) = trackPurchase(productId, IN_APPS)

    fun getPurchasedInAppProducts(): Set<String> = counterStorage.getStringSet(IN_APPS)

    fun trackRewardGranted(productId: String) =
        trackGrant(productId, rewardsGrantedCounter, ltoPrefs::incrementRewardGrantsPerActivation)

    fun trackBonusGranted(productId: String) =
        trackGrant(productId, bonusGrantedCounter, ltoPrefs::incrementBonusGrantsPerActivation)

    fun trackOrdinaryProductUsed(productId: String) = useProduct(productId, campaignOffering(productId))

    /** Starts a new LTO activation for the counters of nested campaign [nestedName]. */
    fun resetActivationCounters(nestedName: String) =
        counterStorage.removeIf { it.startsWith(ACTIVATION_SCOPE) && it.substringAfter('.', "").substringAfter('.', "") == nestedName }

    fun observePurchasedProductsChange(): Observable<Unit> = purchasedProductsSubject

    /** Epoch millis of the last impression of [type] (any type when null), 0 when none. */
    fun lastImpressionTime(type: CampaignType? = null): Long = counterStorage.getLong(TIME_IMPRESSION + (type?.rawValue ?: ANY))

    /** Epoch millis of the last purchase of [productId], 0 when never purchased. */
    fun lastPurchaseTime(productId: String): Long = counterStorage.getLong(TIME_PURCHASE + productId)

    /**
     * The temporary limits groups in force: one of the group's products was purchased less than its
     * period ago (a group without period stays in force after the purchase).
     */
    fun activeTemporaryLimits(): List<TemporaryLimitsGroup> {
        // For example, a purchase at t with a period of 60 keeps the group in force until t +
        // 3,600,000 ms. A group with no purchased product, or no products, has 0 and is never in
        // force.
        val now = System.currentTimeMillis()
        return limitsHolder.getRawLimits()?.temporaryLimits.orEmpty().filter { group ->
            val purchased = group.includedProducts.maxOfOrNull(::lastPurchaseTime) ?: 0L
            purchased > 0 && group.periodOfLimitsInMinutes?.let { now < purchased + TimeUnit.MINUTES.toMillis(it) } ?: true
        }
    }

    fun onForeground() = removeStaleCounters()

    fun onBackground() {}

    /**
     * Clears persisted counters, sets and times. The requests and clicks held in memory by this
     * instance stay.
     */
    fun reset() = counterStorage.reset()

    /**
     * The numbers are read at call time, so they already include any impression tracked before the
     * call.
     */
    private fun impression(name: String, type: CampaignType?, isDefault: Boolean, eventName: String, productId: String?,
                           params: Map<String, String>?, creativeId: String?) = Impression(
        campaignName = name,
        isDefaultConfig = isDefault,
        impressionNumber = impressionCounter.getValue(name, NestedCounterType.GLOBAL),
        sessionImpressionNumber = impressionCounter.getValue(name, NestedCounterType.SESSION),
        campaignTypeImpressionNumber = type?.let { campaignTypeCounter.getValue(it.rawValue, NestedCounterType.GLOBAL) } ?: 0,
        campaignTypeSessionImpressionNumber = type?.let { campaignTypeCounter.getValue(it.rawValue, NestedCounterType.SESSION) } ?: 0,
        eventName = eventName,
        eventNumber = eventCounter.getValue(eventName, NestedCounterType.GLOBAL),
        sessionEventNumber = eventCounter.getValue(eventName, NestedCounterType.SESSION),
        sessionNumber = sessionCounter.getGlobalCounter(),
        productId = productId,
        parameters = params,
        creativeId = creativeId
    )

    /**
     * Time is stored under the type and under "*", so lastImpressionTime() without a type gives
     * the latest impression of any type.
     */
    private fun countTypeImpression(type: CampaignType) {
        campaignTypeCounter.increment(type.rawValue)
        val now = System.currentTimeMillis()
        counterStorage.putLong(TIME_IMPRESSION + type.rawValue, now)
        counterStorage.putLong(TIME_IMPRESSION + ANY, now)
    }

    /**
     * The set and time are written before subscribers are notified, so on notification they
     * already see the purchase.
     */
    private fun trackPurchase(productId: String, setKey: String) {
        counterStorage.addToSet(setKey, productId)
        counterStorage.putLong(TIME_PURCHASE + productId, System.currentTimeMillis())
        useProduct(productId, campaignOffering(productId))
        purchasedProductsSubject.onNext(Unit)
    }

    /** Counts the grant for the campaign offering [productId] and, for an offer, in its current activation. */
    private fun trackGrant(productId: String, counter: Counter, incrementPerActivation: (String) -> Unit) {
        // A grant is counted only when a campaign offering the product is found. The product is
        // marked used either way.
        val campaign = campaignOffering(productId)
        campaign?.let {
            counter.increment(it.name)
            (it as? ILtoCampaign)?.let { lto -> incrementPerActivation(lto.offerName) }
        }
        useProduct(productId, campaign)
    }

    private fun useProduct(productId: String, campaign: Campaign?) {
        counterStorage.addToSet(USED_PRODUCTS, productId)
        // Only the nested campaign with the matching product is counted, so one campaign's
        // products are counted apart.
        campaign?.nestedCampaigns?.firstOrNull { it.productId == productId }?.let { nestedCampaignCounter.increment(it.name) }
    }

    /**
     * The campaign offering [productId]: the served one whose product was clicked, else the latest
     * impressed, else any served, else the first of [campaigns].
     */
    private fun campaignOffering(productId: String): Campaign? =
        (clickedTypes[productId]?.let { lastRequests[it] }?.takeIf { it.offers(productId) }
            ?: impressedRequests.reversed().firstOrNull { it.offers(productId) }
            ?: lastRequests.values.firstOrNull { it.offers(productId) })?.campaign
            ?: campaigns.firstOrNull { it.offers(productId) }

    private fun CampaignImpression.offers(productId: String) = campaign.offers(productId)

    /**
     * A campaign offers a product through a nested campaign or through its own product list.
     */
    private fun Campaign.offers(productId: String) = nestedCampaigns?.any { it.productId == productId } == true ||
            (this as? ICampaignWithProducts)?.products?.any { it.productId == productId } == true

    private fun scope(type: NestedCounterType) = when (type) {
        NestedCounterType.GLOBAL -> "g."
        // The session number is in the prefix, so each session has its own keys, e.g. "s3.".
        NestedCounterType.SESSION -> "s${sessionCounter.getGlobalCounter()}."
        NestedCounterType.DAILY -> "d${currentDay()}."
        NestedCounterType.ACTIVATION -> ACTIVATION_SCOPE
    }

    /** Drops session counters of earlier sessions and daily counters of earlier days. */
    private fun removeStaleCounters() {
        // For example, in session 5 only "s5." and today's "d" keys survive. The trailing dot
        // keeps "s51." keys from matching "s5.".
        val session = scope(NestedCounterType.SESSION)
        val day = scope(NestedCounterType.DAILY)
        // Only keys of the form s<digits>. or d<digits>. match. Global, activation, product-set
        // and time keys are never removed here.
        counterStorage.removeIf { key ->
            STALE_SCOPE.matches(key) && !key.startsWith(session) && !key.startsWith(day)
        }
    }

    private companion object {
        const val EXTERNAL_SUBSCRIPTION = "external_subscription"
        const val EXTERNAL_IN_APP = "external_inapp"
        const val ACTIVATION_SCOPE = "a."
        const val USED_PRODUCTS = "products.used"
        const val IN_APPS = "products.inapp"
        const val SUBSCRIPTIONS = "products.subscription"
        const val TIME_IMPRESSION = "time.impression."
        const val TIME_PURCHASE = "time.purchase."
        const val ANY = "*"
        /**
         * DOT_MATCHES_ALL lets names containing line breaks still match.
         */
        val STALE_SCOPE = Regex("[sd]\\d+\\..*", RegexOption.DOT_MATCHES_ALL)
    }
}
