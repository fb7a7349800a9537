package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.isAppInstalled
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * Emits a subscribed campaign again when what it offers changes: whether it fits the user, which of
 * its promoted apps are installed, whether its limited-time offer runs, and which of its nested
 * campaigns are open (their status, referrer and purchase rules and their product limits). It looks
 * again after a product is used, a package installed, a status or the referrer set, and on foreground
 * (new session or day). The campaigns are those CampaignsProvider serves from (CampaignsTracker.campaigns).
 */
internal class CampaignUpdateHandler(
    private val context: Context,
    private val tracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
    generalStorage: GeneralStorage
) {
    /**
     * state is null when the campaign was not found at subscription. The first check that finds it
     * then emits, since any list differs from null.
     */
    private class Subscription(val subject: PublishSubject<Campaign>, var state: List<Any?>?)

    private val subscriptions = ConcurrentHashMap<String, Subscription>()
    private val user = UserState(generalStorage)

    /**
     * A second subscription to a name returns the same subject. The state taken now is the
     * baseline, so only later changes are emitted, never the current campaign.
     */
    fun subscribeCampaignUpdates(name: String): Observable<Campaign> =
        subscriptions.getOrPut(name) { Subscription(PublishSubject.create(), find(name)?.let(::offerState)) }.subject

    /** Completes the campaign's updates; nothing is emitted for it afterwards. */
    fun unsubscribeCampaignUpdates(name: String) {
        subscriptions.remove(name)?.subject?.onComplete()
    }

    /**
     * The product id is unused; every subscribed campaign is checked again.
     */
    fun onProductUsed(@Suppress("UNUSED_PARAMETER") productId: String) = check()
    fun onNewPackageInstall(@Suppress("UNUSED_PARAMETER") packageName: String) = check()
    fun setSubscriptionStatus(value: SubscriptionState) { user.subscriptionStatus = value; check() }
    fun setInAppStatus(value: InAppStatus) { user.inAppStatus = value; check() }
    fun setAuthorizationStatus(value: AuthorizationStatus) { user.authorizationStatus = value; check() }
    fun setReferrerId(value: String?) { user.referrerId = value; check() }
    fun onForeground() = check()

    /**
     * Synchronized so two checks can't both compare against the old state and emit the same change
     * twice.
     */
    @Synchronized
    private fun check() = subscriptions.forEach { (name, subscription) ->
        val campaign = find(name) ?: return@forEach
        val state = offerState(campaign)
        if (state != subscription.state) {
            subscription.state = state
            subscription.subject.onNext(campaign)
        }
    }

    private fun find(name: String): Campaign? = tracker.campaigns.firstOrNull { it.name == name }

    private fun offerState(campaign: Campaign): List<Any?> {
        // Read once so the campaign's rules and its nested campaigns are checked against the same
        // set.
        val usedProducts = tracker.allUsedProducts
        return listOf(
            user.fits(campaign.info, usedProducts),
            promotedApps(campaign).filter { context.isAppInstalled(it) },
            (campaign as? ILtoCampaign)?.let { ltoCampaignManager.isCampaignActive(it.offerName) },
            campaign.nestedCampaigns.orEmpty().filter { isOpen(it, usedProducts) }.map { it.name }
        )
    }

    private fun isOpen(nested: NestedCampaign, usedProducts: Set<String>): Boolean = with(nested) {
        user.fits(subscriptionStatus, inappStatus, authorizationStatus, payingStatus, getReferrerLimits(), getPurchaseLimits(),
            usedProducts) && getLimits()?.fits(name, tracker.nestedCampaignCounter) != false
    }
}
