/*
 * Runs limited-time offers: it decides whether a campaign may launch into a display spot, keeps
 * the list of active offers and persists it, and completes offers when their end time passes or
 * when user status, purchases, rewards, installs or campaign configuration change. A launch passes
 * the ordered checks in launchCampaign, then activateNewOffer updates prefs counters and times and
 * adds a built LtoInfo to activeOffers. Every add, update and removal is pushed to the Rx
 * subjects, both per offer and as the whole list. Completion normally runs removeActiveOffer, then
 * completeFinishedOffer, then saveActiveOffers, which writes to storage on the io scheduler. Each
 * active offer also has a main-looper Handler callback, keyed by campaign name, that completes it
 * at its end time, and setup() restores saved offers, completing at once those already finished.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.fitsRewardsGrantLimits
import com.talvotix.sdk.core.getSuitableTrigger
import com.talvotix.sdk.core.isRelevant
import com.talvotix.sdk.counter.ActivationCounter
import com.talvotix.sdk.counter.ActivationCounterType
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.keyCampaignWithTrigger
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignProduct
import com.talvotix.sdk.model.DefaultContentItem
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.Spot
import com.talvotix.sdk.model.Trigger
import com.talvotix.sdk.model.VersionLimit
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.utils.Logger.log
import com.talvotix.sdk.utils.VersionNumber
import com.talvotix.sdk.utils.extensions.versionName
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import java.lang.System.currentTimeMillis
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

internal class LtoCampaignManager(
    private val context: Context,
    private val campaignsTracker: CampaignsTracker,
    private val prefs: LtoPrefsStorage
) {

    /**
     * Holds the serialized active offers, while prefs holds per-offer counters and activation and
     * completion times.
     */
    private val storage = LtoCampaignsStorage(context)

    /**
     * Copy-on-write list: readers such as findSpot and the predicate filters iterate a snapshot,
     * while the synchronized helpers below add and remove entries.
     */
    val activeOffers = CopyOnWriteArrayList<LtoInfo>()

    /**
     * BehaviorSubject replays the latest emission to new subscribers; each emission passes the
     * live activeOffers list itself, not a copy.
     */
    val updatedActiveOffersSubject: Subject<List<LtoInfo>> = BehaviorSubject.create()
    /**
     * ReplaySubject: a late subscriber receives every offer completed since this manager was
     * created.
     */
    val completeOfferSubject: Subject<LtoInfo> = ReplaySubject.create()
    val offerAddedSubject: Subject<LtoInfo> = PublishSubject.create()
    val offerUpdatedSubject: Subject<LtoInfo> = PublishSubject.create()
    val offerRemovedSubject: Subject<LtoInfo> = PublishSubject.create()

    /**
     * Any assignment, including the same list or null, rechecks active offers against the new
     * configs; null becomes an empty list, so no campaign matches and nothing is updated.
     */
    var campaigns: List<ILtoCampaign>? = null
        set(value) {
            field = value
            checkActiveOfferCampaignUpdates(value ?: emptyList())
        }
    var defaultContent: List<DefaultContentItem> = emptyList()
    /**
     * Completion runs only when the value really changes; paying status depends on both
     * subscription and in-app state, so this setter and the in-app setter both check it.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) {
                completeActiveOffersIf {
                    subsStatusCompletePredicate(it) || payingStatusCompletePredicate(it)
                }
            }
        }
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) {
                completeActiveOffersIf {
                    inAppStatusCompletePredicate(it) || payingStatusCompletePredicate(it)
                }
            }
        }
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) {
                completeActiveOffersIf(authStatusCompletePredicate)
            }
        }

    private val activationsCounter = ActivationCounter(prefs)

    private val appVersion: VersionNumber get() = VersionNumber(context.versionName)

    /**
     * Each status predicate returns true (complete) only when the campaign defines that
     * requirement and it explicitly does not correspond; a missing campaign, info or field gives
     * null, and null == false keeps the offer.
     */
    private val subsStatusCompletePredicate: (LtoInfo) -> Boolean = f@{
        return@f it.campaign?.info?.subscriptionStatus?.isCorresponded(subscriptionStatus) == false
    }
    private val inAppStatusCompletePredicate: (LtoInfo) -> Boolean = f@{
        return@f it.campaign?.info?.inAppStatus?.isCorresponded(inAppStatus) == false
    }
    private val payingStatusCompletePredicate: (LtoInfo) -> Boolean = f@{
        return@f it.campaign?.info?.payingStatus?.isCorresponded(subscriptionStatus, inAppStatus) == false
    }
    private val authStatusCompletePredicate: (LtoInfo) -> Boolean = f@{
        return@f it.campaign?.info?.authorizationStatus?.isCorresponded(authorizationStatus) == false
    }
    /**
     * Campaigns without purchase limits are never completed by purchases; otherwise the offer
     * completes once the products used so far no longer correspond to the limits.
     */
    private val purchaseCompletePredicate: (LtoInfo) -> Boolean = f@{ ltoInfo: LtoInfo ->
        val limits = ltoInfo.campaign?.info?.purchaseLimits
            ?: return@f false
        val usedProducts = campaignsTracker.allUsedProducts
        return@f !(isCorresponds(limits, usedProducts))
    }

    fun setup() {
        log("LTO setup()")
        loadExistingOffers()
    }

    /**
     * Clears persisted counters and stored offers only; the in-memory activeOffers and any
     * scheduled completion callbacks stay as they are.
     */
    fun reset() {
        prefs.reset()
        storage.reset()
    }

    /**
     * Re-evaluates every condition of shouldBeCompleted, including end time, for each active
     * offer.
     */
    fun onForeground() {
        completeActiveOffersIf { shouldBeCompleted(it) }
    }

    fun onBackground() {}

    fun isCampaignActive(campaignName: String): Boolean =
        activeOffers.any { it.campaignName == campaignName }

    /**
     * False when the campaign has no active offer, because a null spot never equals the given
     * spot.
     */
    fun isSuitableBySpot(campaignName: String, spot: String): Boolean =
        activeOffers.firstOrNull { it.campaignName == campaignName }?.spot == spot

    fun findActiveOfferBySpot(spot: String): Campaign? =
        activeOffers.firstOrNull { it.spot == spot }?.campaign as Campaign?

    fun fitsImpressionPerActivationLimit(campaign: ILtoCampaign): Boolean {
        // A null limit means unlimited; with a limit of 3, a count of 2 passes and a count of 3
        // blocks.
        val limit = campaign.ltoContext.impressionPerActivationLimit
        return if (limit == null) {
            true
        } else {
            val currentValue = prefs.getImpressionsPerActivation(campaign.offerName)
            currentValue < limit
        }
    }

    fun completeLtoCampaign(campaign: String) {
        completeActiveOffersIf { it.campaignName == campaign }
    }

    /**
     * Completes an offer when its purchase limits stop corresponding, or when
     * stopOnProductPurchase is set and the purchased product belongs to the offer's campaign.
     */
    fun onProductPurchase(productId: String) {
        completeActiveOffersIf {
            val stopLtoAfterProductPurchase =
                it.campaign?.ltoContext?.stopOnProductPurchase
                    ?: false
            return@completeActiveOffersIf purchaseCompletePredicate(it) ||
                    (stopLtoAfterProductPurchase && it.campaign?.getProductIds()
                        ?.contains(productId) == true)
        }
    }

    fun onRewardGranted(productId: String) {
        completeActiveOffersIf {
            // The product must belong to the campaign, and then any of three conditions completes
            // the offer: its nested campaign's watch limit is reached, the per-activation grant
            // count reaches stopRewardAfterWatchingCount, or the global reward grant limits no
            // longer fit.
            it.campaign?.getProductIds()?.contains(productId) == true && (run {
                (it.campaign as? Campaign)?.nestedCampaigns?.firstOrNull { it.productId == productId }
                    ?.let {
                        val rewardOverAfterWatchLimit: Int =
                            it.rewardOverAfterWatchLimit ?: return@let false
                        // A limit of 0 or less disables this rule; with a limit of 3, the third
                        // activation of the nested campaign completes the offer.
                        rewardOverAfterWatchLimit > 0 &&
                                rewardOverAfterWatchLimit <= campaignsTracker.nestedCampaignCounter.getValue(
                            it.name,
                            NestedCounterType.ACTIVATION
                        )
                    } ?: false
            } || it.campaign?.let { campaign: ILtoCampaign ->
                val stopAfterWatchCount =
                    campaign.ltoContext.stopRewardAfterWatchingCount
                // For example, with stopRewardAfterWatchingCount = 2, the second grant in the
                // current activation completes the offer.
                stopAfterWatchCount != null && (stopAfterWatchCount > 0) &&
                        prefs.getRewardGrantsPerActivation(campaign.offerName) >= stopAfterWatchCount
            } ?: false || it.campaign?.let {
                !fitsRewardsGrantLimits(
                    it,
                    campaignsTracker.rewardsGrantedCounter
                )
            } ?: false)
        }
    }

    fun onBonusGranted(productId: String) {
        completeActiveOffersIf {
            // Only LtoBonusCampaign offers react; the labeled return leaves the whole predicate,
            // so every other campaign type reaches the false below.
            it.campaign?.let {
                if (it is LtoBonusCampaign) {
                    return@completeActiveOffersIf it.getProductIds().contains(productId)
                }
            }
            return@completeActiveOffersIf false
        }
    }

    fun onNewPackageInstall(packageName: String) {
        // The installed package name is matched against product ids, so only campaigns that list
        // that package as a product complete.
        completeActiveOffersIf { offer ->
            (offer.campaign as? ICampaignWithProducts)?.products?.any { it.productId == packageName } == true
        }
    }

    /**
     * Checks run in a fixed order, and the first failing check returns false before any counter,
     * time or offer is changed; only a launch that passes all of them touches state.
     */
    fun launchCampaign(campaign: ILtoCampaign, trigger: Trigger): Boolean {
        log("LTO launch check.")

        // A null priority flag means a normal launch.
        val hasPriority = trigger.isPriorityLaunch ?: false

        // For a priority launch this may return a spot already held by a non-priority offer;
        // startPriorityLto then displaces that offer.
        val spot = findSpot(campaign, hasPriority) ?: run {
            log("LTO launch canceled: no available spots.")
            return false
        }

        // Offers in the target spot are ignored, so a priority launch is not blocked by the very
        // offer it is about to displace, even when that offer has the same tag.
        if (hasSameActiveOffer(campaign.ltoContext.tag.name, spot)) {
            log("LTO launch canceled: has active offer same type:" + campaign.ltoContext.tag.name)
            return false

        }
        if (!getHasSuitableLaunchTime(campaign)) {
            log("LTO launch canceled: invalid lto launch time.")
            return false
        }

        if (!isConformActivationLimits(campaign)) {
            log("LTO launch canceled: on activation limit.")
            return false
        }

        if (!isConformAppVersionLimits(campaign, appVersion)) {
            log("LTO launch canceled: on app version limits. current=$appVersion")
            return false
        }

        if (!isActivationIntervalExpired(campaign)) {
            log("LTO launch canceled: on activation interval.")
            return false
        }

        if (!isConformActivationPeriod(campaign)) {
            log("LTO launch canceled: outside activation period.")
            return false
        }

        // When the last activation came before the period start, this check passes without reading
        // the counter.
        if (!isConformActivationsPerPeriodLimit(campaign)) {
            log("LTO launch canceled: on activations limit per period.")
            return false
        }

        // Runs only after every check passes, and it may reset period counters before
        // activateNewOffer increments them.
        checkActivationPeriod(campaign, trigger)

        if (hasPriority) {
            startPriorityLto(campaign, spot, trigger)
        } else {
            startLto(campaign, spot, trigger)
        }
        return true
    }

    /**
     * Offers kept here are added through addActiveOffer, which schedules their completion but
     * emits no list; a single list emission follows the loop.
     */
    private fun loadExistingOffers() {
        log("LTO load existing offers")
        val offers = storage.loadActiveOffers()
        if (offers.isEmpty()) {
            log("LTO no saved offers found")
            return
        }

        log("LTO saved offers count=${offers.size}")
        val completedOffers = mutableListOf<LtoInfo>()
        for (offer in offers) {
            // Offers that should be completed are never added to activeOffers, so they produce no
            // removal event, only a completion event.
            if (shouldBeCompleted(offer)) {
                log("LTO Offer ${offer.campaignName} will be completed.")
                completedOffers.add(offer)
            } else {
                log("LTO Offer ${offer.campaignName} will be completed.")
                addActiveOffer(offer)
            }
        }

        updatedActiveOffersSubject.onNext(activeOffers)

        if (completedOffers.isEmpty()) return

        completedOffers.forEach(::completeFinishedOffer)
        // Saving is needed only when some stored offers were dropped.
        saveActiveOffers()
    }

    private fun shouldBeCompleted(offer: LtoInfo): Boolean {
        // An end time equal to now counts as finished.
        val timeCompletePredicate: (LtoInfo) -> Boolean = { it.endTimeMillis <= currentTimeMillis() }
        return timeCompletePredicate(offer)
                || subsStatusCompletePredicate(offer)
                || inAppStatusCompletePredicate(offer)
                || payingStatusCompletePredicate(offer)
                || authStatusCompletePredicate(offer)
                || purchaseCompletePredicate(offer)
                || { ltoInfo: LtoInfo -> (ltoInfo.campaign as? Campaign)?.let { !isRelevant(it, context) } ?: false }(offer)
                || { ltoInfo: LtoInfo ->
            ltoInfo.campaign?.ltoContext?.appVersionLimit?.let {
                !isConform(it, appVersion)
            } ?: false
        }(offer)
    }

    private fun saveActiveOffers() {
        log("LTO save active offers=${activeOffers.joinToString { it.campaignName }}")
        // Runs on the io scheduler and receives the live list, so it stores whatever the list
        // holds when the background task runs.
        Single.fromCallable { storage.saveOffers(activeOffers) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Two resets happen here. First, if the offer was last activated before the configured period
     * started, its PERIOD counter restarts; for example, a period start of 1_000 and a last
     * activation of 500 cause a reset.
     */
    private fun checkActivationPeriod(campaign: ILtoCampaign, trigger: Trigger) {
        val lastActivationPeriod = campaign.ltoContext.periodLimit
        val lastActivationTimestamp = lastActivationPeriod?.startTimeMillis
        val lastActivationTime = prefs.getLastActivationTime(campaign.offerName)
        if (lastActivationTime > 0 && lastActivationTimestamp != null) {
            if (lastActivationTime < lastActivationTimestamp) {
                activationsCounter.reset(ActivationCounterType.PERIOD, campaign.offerName)
            }
        }

        val key = keyCampaignWithTrigger(campaign.offerName, trigger.id)
        val lastTriggerTime = prefs.getLastActivationTime(key)
        // Second, for the offer-and-trigger key: with 60 minutes, the window is 3_600_000 ms after
        // the trigger's first recorded activation.
        val activationPeriodInMillis = trigger.activationPeriodInMinutes?.let {
            TimeUnit.MINUTES.toMillis(
                it
            )
        }
        // Nothing resets when the trigger has never been activated or defines no period.
        if (lastTriggerTime <= 0 || activationPeriodInMillis == null) return
        if (currentTimeMillis() <= lastTriggerTime + activationPeriodInMillis) return
        // Clearing the key's time to 0 lets activateNewOffer record a fresh window start.
        activationsCounter.reset(ActivationCounterType.PERIOD, key)
        prefs.setLastActivationTime(key, 0L)
    }

    private fun startLto(campaign: ILtoCampaign, spot: Spot, trigger: Trigger) {
        log("LTO startLto() offer=${campaign.offerName}")
        activateNewOffer(campaign, spot.name, trigger.id, false)
        saveActiveOffers()
    }

    private fun startPriorityLto(campaign: ILtoCampaign, spot: Spot, trigger: Trigger) {
        log("LTO startPriorityLto() offer=${campaign.offerName}")
        // The displaced offer is removed before activation, so each spot holds one offer and
        // findSpot-based checks see the new offer in it.
        val completedOffer = activeOffers.firstOrNull { it.spot == spot.name }
            ?.also { offer ->
                log("LTO complete offer by priority started: completedOffer=${offer.campaignName}")
                removeActiveOffer(offer)
            }

        activateNewOffer(campaign, spot.name, trigger.id, true)

        // The displaced offer completes after the new offer is added, so observers see the add
        // before the completion.
        completedOffer?.let(::completeFinishedOffer)
        saveActiveOffers()
    }

    private fun activateNewOffer(
        campaign: ILtoCampaign,
        spotName: String,
        triggerId: String,
        isPriorityLaunch: Boolean
    ) {
        // Per-activation counters restart, and both the offer's counters and the offer-and-trigger
        // counters grow by one on every launch.
        prefs.resetCountersPerActivation(campaign.offerName)
        val startTime = currentTimeMillis()
        prefs.setLastActivationTime(campaign.offerName, startTime)
        activationsCounter.incrementAll(campaign.offerName)

        val key = keyCampaignWithTrigger(campaign.offerName, triggerId)
        activationsCounter.incrementAll(key)
        // The trigger key's time is set only when it is 0, so it marks the start of the trigger
        // window until checkActivationPeriod clears it.
        if (prefs.getLastActivationTime(key) == 0L) {
            prefs.setLastActivationTime(key, startTime)
        }

        // The badge image comes from the default content item named like the spot, or is null when
        // there is none.
        val spotImage = defaultContent.firstOrNull { content -> content.name == spotName }
            ?.filename
        val offer = buildLtoInfo(campaign, spotName, spotImage, startTime, isPriorityLaunch, triggerId)
        addActiveOfferWithUpdate(offer)
    }

    /**
     * Synchronized on this manager; this method emits no full-list update, so callers that need
     * one use addActiveOfferWithUpdate or emit it themselves.
     */
    @Synchronized
    private fun addActiveOffer(offer: LtoInfo) {
        activeOffers.add(offer)
        offerAddedSubject.onNext(offer)
        scheduleOfferCompletion(offer)
    }

    @Synchronized
    private fun addActiveOfferWithUpdate(offer: LtoInfo) {
        addActiveOffer(offer)
        updatedActiveOffersSubject.onNext(activeOffers)
    }

    @Synchronized
    private fun updateActiveOffer(offer: LtoInfo) {
        // Replaces by campaign name and reschedules completion, because the updated end time may
        // differ.
        activeOffers.removeAll { it.campaignName == offer.campaignName }
        activeOffers.add(offer)
        offerUpdatedSubject.onNext(offer)
        updatedActiveOffersSubject.onNext(activeOffers)
        scheduleOfferCompletion(offer)
    }

    @Synchronized
    private fun removeActiveOffer(ltoInfo: LtoInfo) {
        activeOffers.removeAll { it.campaignName == ltoInfo.campaignName }
        offerRemovedSubject.onNext(ltoInfo)
        updatedActiveOffersSubject.onNext(activeOffers)
    }

    /**
     * Does not remove the offer from activeOffers; every caller removes it first or never added
     * it.
     */
    private fun completeFinishedOffer(offer: LtoInfo) {
        log("LTO onOfferCompleted() offer=${offer.campaignName}")
        cancelScheduledCompletion(offer.campaignName)

        (offer.campaign as? Campaign)?.nestedCampaigns?.forEach {
            campaignsTracker.resetActivationCounters(it.name)
        }

        prefs.resetCountersPerActivation(offer.campaignName)
        // Capping at the end time makes a late timer count from the scheduled end: with an end of
        // 10_000 and a callback run at 10_050, 10_000 is stored, so activationDelay counts from
        // the end.
        val completionTime = currentTimeMillis().coerceAtMost(offer.endTimeMillis)
        prefs.setLastCompletionTime(offer.campaignName, completionTime)
        completeOfferSubject.onNext(offer)
    }

    /**
     * One callback per campaign name; entries are overwritten on reschedule and are never removed.
     */
    private val completeOfferCallbacks = HashMap<String, Runnable>()
    private val completeHandler = Handler(Looper.getMainLooper())

    private fun scheduleOfferCompletion(offer: LtoInfo) {
        cancelScheduledCompletion(offer.campaignName)
        // A remaining time of zero or less makes the Handler run the callback as soon as possible,
        // because it clamps negative delays to 0.
        val remainingTime = offer.endTimeMillis - currentTimeMillis()
        val token = offer.campaignName

        val completionCallback = Runnable {
            removeActiveOffer(offer)
            completeFinishedOffer(offer)
            saveActiveOffers()
        }

        if (token == null) {
            completeHandler.postDelayed(completionCallback, remainingTime)
        } else {
            HandlerCompat.postDelayed(
                completeHandler,
                completionCallback,
                token,
                remainingTime
            )
        }
        completeOfferCallbacks[token] = completionCallback
    }

    /**
     * Does nothing when no callback was ever scheduled for the name.
     */
    private fun cancelScheduledCompletion(campaignName: String) {
        val callback = completeOfferCallbacks[campaignName]
        callback?.let(completeHandler::removeCallbacks)
    }

    /**
     * A free spot is taken in the campaign's declared order; only a priority launch may then take
     * the first spot held by a non-priority offer, and spots held by priority offers are never
     * taken. For example, with spots A (priority offer) and B (normal offer), a priority launch
     * gets B.
     */
    private fun findSpot(campaign: ILtoCampaign, isPriorityLaunch: Boolean): Spot? {
        if (campaign.ltoContext.spots.isEmpty()) {
            return null
        }

        val occupiedSpots = activeOffers.map { it.spot }.toSet()

        return with(campaign.ltoContext.spots) {
            firstOrNull { it.name !in occupiedSpots }
                ?: if (isPriorityLaunch) {
                    firstOrNull { spot ->
                        activeOffers.any { offer ->
                            offer.spot == spot.name && offer.hasPriority != true
                        }
                    }
                } else {
                    null
                }
        }
    }

    private fun completeActiveOffersIf(predicate: (LtoInfo) -> Boolean) {
        // Matches are collected and removed first, so the predicate runs over a single snapshot of
        // the list.
        val completedOffers = activeOffers
            .filter(predicate)
            .map { offer ->
                log("LTO complete offer: ${offer.campaignName}")
                removeActiveOffer(offer)
                offer
            }
            .toList()

        // Completions run only after all removals, and storage is written only when at least one
        // offer completed.
        completedOffers.forEach(::completeFinishedOffer)

        if (completedOffers.isNotEmpty()) {
            saveActiveOffers()
        }
    }

    /**
     * Offers whose updated campaign now meets a completion condition are removed and saved before
     * their completion events fire; the others replace their old entries.
     */
    private fun checkActiveOfferCampaignUpdates(campaigns: List<ILtoCampaign>) {
        log("LTO check active offers campaign updates")
        val offerUpdates = findUpdatedOffers(activeOffers, campaigns)
        if (offerUpdates.isEmpty()) {
            log("LTO no active offer updates")
            return
        }
        val completedOffers = mutableListOf<LtoInfo>()
        offerUpdates.forEach { offer ->
            if (shouldBeCompleted(offer)) {
                log("LTO offer ${offer.campaignName} will be completed")
                completedOffers.add(offer)
                removeActiveOffer(offer)
            } else {
                log("LTO offer ${offer.campaignName} will be updated")
                updateActiveOffer(offer)
            }
        }
        saveActiveOffers()

        completedOffers.forEach(::completeFinishedOffer)
    }

    private fun findUpdatedOffers(
        activeOffers: List<LtoInfo>,
        campaigns: List<ILtoCampaign>
    ): List<LtoInfo> {
        val result = mutableListOf<LtoInfo>()
        activeOffers.forEach { activeOffer ->
            val updatedCampaign = campaigns.firstOrNull { it.offerName == activeOffer.campaignName }
            // Only offers whose campaign is still present and allows updates while active are
            // considered.
            if (updatedCampaign?.ltoContext?.canBeUpdatedWhileActive == true) {
                val oldTrigger = activeOffer.launchedTrigger
                // Priority is re-derived from the trigger that launched the offer; when that
                // trigger or its flag is missing, the old priority is kept.
                val hasPriority = (oldTrigger?.let {
                    updatedCampaign.getSuitableTrigger(oldTrigger)
                }?.isPriorityLaunch) ?: activeOffer.hasPriority
                val updatedOffer = activeOffer.copy(
                    campaign = updatedCampaign,
                    endTimeMillis = calculateOfferEndTime(updatedCampaign, activeOffer.startTimeMillis),
                    hasPriority = hasPriority
                )
                // An update is produced only when the badge, end time or priority differs; for
                // example, if duration grows from 3_600_000 to 7_200_000, the end moves from start
                // + 3_600_000 to start + 7_200_000 and the offer is updated.
                val hasNewCreative = activeOffer.badgeCreative != updatedOffer.badgeCreative
                val hasNewEndTime = activeOffer.endTimeMillis != updatedOffer.endTimeMillis
                val hasNewPriority = activeOffer.hasPriority != updatedOffer.hasPriority
                if (hasNewCreative || hasNewEndTime || hasNewPriority) {
                    log("Update LTO=${updatedOffer.campaignName}")
                    result.add(updatedOffer)
                }
            } else {
                log("Skip update LTO=${updatedCampaign?.offerName}")
            }
        }

        return result
    }

    private fun buildLtoInfo(
        campaign: ILtoCampaign,
        spotName: String,
        defaultSpotImage: String?,
        launchTime: Long,
        isPriorityLaunch: Boolean,
        triggerId: String
    ): LtoInfo {
        return LtoInfo(
            campaignName = campaign.offerName,
            spot = spotName,
            badgeCreative = defaultSpotImage,
            startTimeMillis = launchTime,
            campaign = campaign,
            endTimeMillis = calculateOfferEndTime(campaign, launchTime),
            hasPriority = isPriorityLaunch,
            launchedTrigger = triggerId
        )
    }

    private fun getHasSuitableLaunchTime(campaign: ILtoCampaign): Boolean {
        // Comparisons are in whole seconds and strict, so a launch in the exact start or end
        // second is refused.
        val curSeconds = currentTimeMillis() / 1000
        val afterStart = campaign.ltoContext.startTimeLimitSec?.let { curSeconds > it } ?: true
        val beforeEnd = campaign.ltoContext.endTimeLimitSec?.let { curSeconds < it } ?: true
        val beforeForcedFinish = campaign.ltoContext.forcedFinishTimeSec?.let {
            curSeconds < it
        } ?: true
        return afterStart && beforeEnd && beforeForcedFinish
    }

    private fun isConformActivationLimits(campaign: ILtoCampaign): Boolean {
        // Null limits mean unlimited; with activationLimit = 5, a global count of 5 refuses the
        // launch.
        val conformGlobal = campaign.ltoContext.activationLimit?.let {
            it > activationsCounter.getValue(campaign.offerName, ActivationCounterType.GLOBAL)
        } ?: true

        val conformDaily = campaign.ltoContext.dailyActivationLimit?.let {
            it > activationsCounter.getValue(campaign.offerName, ActivationCounterType.DAILY)
        } ?: true

        return conformGlobal && conformDaily
    }

    private fun isConformAppVersionLimits(campaign: ILtoCampaign, version: VersionNumber): Boolean {
        val limit = campaign.ltoContext.appVersionLimit ?: return true
        return isConform(limit, version)
    }

    // checks the completion time matches the awaiting completion timeout
    private fun isActivationIntervalExpired(campaign: ILtoCampaign): Boolean {
        val offerLastCompletionTime = prefs.getLastCompletionTime(campaign.offerName)
        // For example, with activationDelay 60_000, a completion at 1_000_000 and now at
        // 1_050_000, the gap 50_000 is not greater, so the launch is refused.
        return System.currentTimeMillis() - offerLastCompletionTime > campaign.ltoContext.activationDelay
    }

    private fun isConformActivationPeriod(campaign: ILtoCampaign): Boolean {
        val activationPeriod = campaign.ltoContext.periodLimit ?: return true
        // Both bounds are strict.
        return with(System.currentTimeMillis()) {
            this > activationPeriod.startTimeMillis && this < activationPeriod.endTimeMillis
        }
    }

    private fun isConformActivationsPerPeriodLimit(campaign: ILtoCampaign): Boolean {
        val limit = campaign.ltoContext.periodLimit ?: return true
        val activationsPerPeriodLimit = limit.activationLimit ?: return true

        val offerLastActivationTime = prefs.getLastActivationTime(campaign.offerName)
        // An offer last activated before the period start has not yet run in this period, so the
        // launch passes even if the counter still holds the previous period's count.
        if (offerLastActivationTime < limit.startTimeMillis) {
            return true
        }

        return activationsCounter.getValue(campaign.offerName, ActivationCounterType.PERIOD) <
                activationsPerPeriodLimit
    }

    private fun hasSameActiveOffer(tag: String, targetSpot: Spot): Boolean {
        // At most one active offer per tag across spots other than the target spot.
        return activeOffers
            .asSequence()
            .filter { it.spot != targetSpot.name }
            .any { it.campaign?.ltoContext?.tag?.name == tag }
    }

    private fun isConform(versionLimit: VersionLimit, currentVersion: VersionNumber): Boolean {
        // A missing bound leaves that side open.
        val fromConform: Boolean = versionLimit.versionFrom
            ?.let(currentVersion::isAtLeast) ?: true
        val toConform: Boolean = versionLimit.versionTo
            ?.let(currentVersion::isNotMore) ?: true
        return fromConform && toConform
    }

    private fun calculateOfferEndTime(campaign: ILtoCampaign, startTime: Long): Long {
        // For example, start 1_000_000 and duration 600_000 give 1_600_000; forcedFinishTimeSec =
        // 1_500 (seconds, so ×1000) caps the end at 1_500_000.
        var endTime = startTime + campaign.ltoContext.duration
        // LTO duration could be limited by:
        // - forced finish time
        // - max activation period (when force stop is set)
        campaign.ltoContext.forcedFinishTimeSec?.let {
            endTime = endTime.coerceAtMost(it * 1000)
        }
        campaign.ltoContext.periodLimit
            ?.takeIf { it.forceStop == true }
            ?.let { period ->
                endTime = endTime.coerceAtMost(period.endTimeMillis)
            }
        return endTime
    }

    /**
     * Campaigns without products give an empty set, so product-based completion never matches
     * them.
     */
    private fun ILtoCampaign.getProductIds(): Set<String> = (
            (this as? ICampaignWithProducts)?.products?.map(CampaignProduct::productId)
            ).orEmpty().toSet()
}
