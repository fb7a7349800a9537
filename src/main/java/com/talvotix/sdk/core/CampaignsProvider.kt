package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.counter.NestedCounterType.DAILY
import com.talvotix.sdk.counter.NestedCounterType.GLOBAL
import com.talvotix.sdk.counter.NestedCounterType.SESSION
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.ImpressionPeriodLimit
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.JsonFacade

/**
 * Chooses the campaign served for an event: the first remote/stored campaign whose every rule holds,
 * else the first default campaign that does. The request may name where the campaign is shown with
 * the param [PLACEMENT]: it must be one of a campaign's placements (when it lists any) and, for an
 * active limited-time offer, the offer's spot.
 */
internal class CampaignsProvider(
    private val context: Context,
    private val tracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
    generalStorage: GeneralStorage,
    private val limitsHolder: LimitsHolder
) {
    /**
     * Both lists are replaced whole, never changed in place, so a reader keeps a consistent list.
     */
    @Volatile private var campaigns: List<Campaign> = emptyList()
    @Volatile private var defaultCampaigns: List<Campaign> = emptyList()
    private val user = UserState(generalStorage)

    fun setCampaigns(campaigns: List<Campaign>?) {
        this.campaigns = campaigns.orEmpty()
        ltoCampaignManager.campaigns = campaigns?.filterIsInstance<ILtoCampaign>()
        // The tracker gets remote campaigns before defaults, the same order find() tries them in.
        tracker.campaigns = this.campaigns + defaultCampaigns
    }

    fun setDefaultCampaigns(campaigns: List<Campaign>) {
        defaultCampaigns = campaigns
        tracker.campaigns = this.campaigns + defaultCampaigns
    }

    /**
     * This changes only this provider's copy; CampaignUpdateHandler holds its own UserState.
     */
    fun setSubscriptionStatus(value: SubscriptionState) { user.subscriptionStatus = value }
    fun setInAppStatus(value: InAppStatus) { user.inAppStatus = value }
    fun setAuthorizationStatus(value: AuthorizationStatus) { user.authorizationStatus = value }
    fun setReferrerId(value: String?) { user.referrerId = value }

    /** Serves a campaign: may launch a limited-time offer by its trigger, and records the request in the tracker. */
    @Synchronized
    fun provideCampaign(event: String, params: Map<String, Any>?): CampaignImpression? =
        find(event, params, launch = true)?.also(tracker::onCampaignProvided)

    /** The campaign that would be served, without launching an offer or recording anything. */
    fun getCampaignSilently(event: String, params: Map<String, Any>?): Campaign? = find(event, params, launch = false)?.campaign

    /** Whether the campaign [name] fits this event, without launching or recording anything. */
    fun isCampaignAvailable(name: String, event: String, params: Map<String, Any>?): Boolean =
        (campaigns.filter { it.name == name }.ifEmpty { defaultCampaigns.filter { it.name == name } })
            .any { fits(it, event, params, launch = false) }

    private fun find(event: String, params: Map<String, Any>?, launch: Boolean): CampaignImpression? {
        // String values go into the impression; the rules below get the original params.
        val eventParams = params?.mapValues { it.value.toString() }
        // Default campaigns are tried only when no remote or stored campaign fits.
        campaigns.firstOrNull { fits(it, event, params, launch) }
            ?.let { return CampaignImpression(it, false, event, eventParams, it.creative?.id) }
        return defaultCampaigns.firstOrNull { fits(it, event, params, launch) }
            ?.let { CampaignImpression(it, true, event, eventParams, it.creative?.id) }
    }

    private fun fits(campaign: Campaign, event: String, params: Map<String, Any>?, launch: Boolean): Boolean {
        val info = campaign.info
        val lto = campaign as? ILtoCampaign
        val isActiveOffer = lto != null && ltoCampaignManager.isCampaignActive(lto.offerName)
        val placement = params?.get(PLACEMENT)?.toString()
        // An offer not yet running is matched to the event by its triggers instead.
        if ((lto == null || isActiveOffer) && !info.events.matches(event, params)) return false
        // When a campaign lists placements, a request without a placement param fails.
        if (info.placements.isNotEmpty() && placement !in info.placements) return false
        if (!user.fits(info, tracker.allUsedProducts)) return false
        // A null limit is no cap. Counts must stay below a set limit, so a daily limit of 3 allows
        // 3 impressions a day.
        if (!tracker.impressionCounter.below(info.name, GLOBAL to info.impressionLimit.global,
                SESSION to info.impressionLimit.session, DAILY to info.impressionLimit.daily)) return false
        if (!tracker.clickCounter.below(info.name, GLOBAL to info.clickLimit)) return false
        if (!info.rewardGrantLimits.fits(info.name, tracker.rewardsGrantedCounter) ||
            !info.bonusGrantLimits.fits(info.name, tracker.bonusGrantedCounter)) return false
        if (!isRelevant(campaign, context) || !fitsGlobalLimits(campaign.type)) return false
        // The trigger launch comes last, so an offer launches only when every other rule held.
        // With launch false, an offer not yet running never fits.
        return when {
            lto == null -> true
            // An active offer passes the spot check when no placement is requested.
            isActiveOffer -> (placement == null || ltoCampaignManager.isSuitableBySpot(lto.offerName, placement)) &&
                    ltoCampaignManager.fitsImpressionPerActivationLimit(lto)
            else -> launch && lto.getSuitableTrigger(event, params)?.let { ltoCampaignManager.launchCampaign(lto, it) } == true
        }
    }

    /**
     * Global intervals (seconds since the last impression of any campaign, and of the same type) gate
     * interstitial and rewarded interstitial campaigns; the impressions of every type but rewarded
     * video and rewarded interstitial are capped per session and per day by its category's limit.
     */
    private fun fitsGlobalLimits(type: CampaignType): Boolean {
        val limits = effectiveLimits() ?: return true
        val now = System.currentTimeMillis()
        // An unset interval, or no impression yet (time 0), passes. With an interval of 30.0
        // seconds and the last impression 20 000 ms ago, 20 000 < 30 000 fails.
        fun elapsed(seconds: Double?, since: Long) = seconds == null || since == 0L || now - since >= seconds * 1000
        if (type == CampaignType.INTERSTITIAL || type == CampaignType.REWARDED_INTERSTITIAL) {
            val typeInterval = if (type == CampaignType.INTERSTITIAL) limits.interstitialIntervalSeconds
                else limits.rewardedInterstitialIntervalSeconds
            if (!elapsed(limits.globalIntervalSeconds, tracker.lastImpressionTime()) ||
                !elapsed(typeInterval, tracker.lastImpressionTime(type))) return false
        }
        // Rewarded video, rewarded interstitial and any category without limits have no per-period
        // cap.
        val period = periodLimit(limits, type) ?: return true
        return tracker.campaignTypeCounter.below(type.rawValue, SESSION to period.session, DAILY to period.daily)
    }

    /** The global Limits, with the fields of the first temporary limits group in force put over them (same JSON keys). */
    private fun effectiveLimits(): Limits? {
        // Without limits every type passes.
        val limits = limitsHolder.getRawLimits() ?: return null
        // Only the first group in force counts; the others are ignored.
        val group = tracker.activeTemporaryLimits().firstOrNull() ?: return limits
        val merged = JsonFacade.gson.toJsonTree(limits).asJsonObject
        // Keys present in the group's JSON replace the global ones; the rest keep their global
        // values.
        JsonFacade.gson.toJsonTree(group).asJsonObject.entrySet().forEach { (key, value) -> merged.add(key, value) }
        return JsonFacade.gson.fromJson(merged, Limits::class.java)
    }

    private fun periodLimit(limits: Limits, type: CampaignType): ImpressionPeriodLimit? = with(limits) {
        when (type) {
            CampaignType.INTERSTITIAL -> interstitialLimits
            CampaignType.IN_APP -> inAppLimits
            CampaignType.LTO_IN_APP -> ltoInAppLimits
            CampaignType.SUBSCRIPTION -> subscriptionLimits
            CampaignType.LTO_SUBSCRIPTION -> ltoSubscriptionLimits
            CampaignType.CROSS_PROMO -> crossPromoLimits
            CampaignType.LTO_CROSS_PROMO -> ltoCrossPromoLimits
            CampaignType.NOTIFICATION -> notificationLimits
            CampaignType.EXTERNAL -> externalLimits
            CampaignType.LTO_EXTERNAL -> ltoExternalLimits
            CampaignType.RATE_REVIEW -> rateReviewLimits
            CampaignType.BONUS -> bonusLimits
            CampaignType.LTO_BONUS -> ltoBonusLimits
            // The interval checks above still apply to rewarded interstitial.
            CampaignType.REWARDED_VIDEO, CampaignType.REWARDED_INTERSTITIAL -> null
        }
    }

    companion object {
        /** Request param naming where the campaign is shown: a placement, or an offer's spot. */
        const val PLACEMENT = "placement"
    }
}
