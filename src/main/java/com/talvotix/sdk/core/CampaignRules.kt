package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignAuthorizationStatus
import com.talvotix.sdk.model.CampaignInAppStatus
import com.talvotix.sdk.model.CampaignInfo
import com.talvotix.sdk.model.CampaignPayingStatus
import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.GrantLimits
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.Trigger
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.utils.extensions.isAppInstalled

/** The user's statuses and referrer as a component was last told them; starts from the stored values. */
internal class UserState(generalStorage: GeneralStorage) {
    /**
     * Each component has its own UserState, read once from storage here. A status or referrer
     * change must be passed to every one of them.
     */
    @Volatile var subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
    @Volatile var inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
    @Volatile var authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
    @Volatile var referrerId: String? = generalStorage.referrerId

    /** The user rules of [info]: statuses, referrer and purchase history. */
    fun fits(info: CampaignInfo, usedProducts: Collection<String>): Boolean = fits(info.subscriptionStatus, info.inAppStatus,
        info.authorizationStatus, info.payingStatus, info.referrerLimits, info.purchaseLimits, usedProducts)

    /** A null status is no rule. */
    fun fits(subscription: CampaignSubscriptionStatus?, inApp: CampaignInAppStatus?, authorization: CampaignAuthorizationStatus?,
             paying: CampaignPayingStatus?, referrer: ReferrerLimits, purchases: PurchaseLimits, usedProducts: Collection<String>) =
        subscription?.isCorresponded(subscriptionStatus) != false && inApp?.isCorresponded(inAppStatus) != false &&
                authorization?.isCorresponded(authorizationStatus) != false &&
                paying?.isCorresponded(subscriptionStatus, inAppStatus) != false &&
                referrer.isCorresponded(referrerId) && isCorresponds(purchases, usedProducts)
}

/** An empty list is no rule: every event matches. */
internal fun List<Event>?.matches(event: String, params: Map<String, Any>?): Boolean =
    isNullOrEmpty() || any { it.matches(event, params) }

/** The apps a cross-promo campaign promotes (its product ids and nested promoted applications); none for other types. */
internal fun promotedApps(campaign: Campaign): List<String> =
    if (campaign.type != CampaignType.CROSS_PROMO && campaign.type != CampaignType.LTO_CROSS_PROMO) emptyList()
    else (campaign as? ICampaignWithProducts)?.products.orEmpty().map { it.productId } +
            campaign.nestedCampaigns.orEmpty().mapNotNull { it.application?.packageName }

/** False for a cross-promo campaign whose every promoted app is already installed. */
internal fun isRelevant(campaign: Campaign, context: Context): Boolean =
    promotedApps(campaign).let { apps -> apps.isEmpty() || apps.any { !context.isAppInstalled(it) } }

/** Each set limit is above [name]'s count in its scope. */
internal fun CampaignsTracker.Counter.below(name: String, vararg limits: Pair<NestedCounterType, Int?>): Boolean =
    limits.all { (type, limit) -> limit == null || getValue(name, type) < limit }

/** Grants of [name] globally, this session, today and in the current LTO activation are below the limits. */
internal fun GrantLimits.fits(name: String, counter: CampaignsTracker.Counter): Boolean = counter.below(name,
    NestedCounterType.GLOBAL to global, NestedCounterType.SESSION to session, NestedCounterType.DAILY to daily,
    NestedCounterType.ACTIVATION to activation)

/** [counter] is CampaignsTracker.rewardsGrantedCounter. */
internal fun fitsRewardsGrantLimits(campaign: ILtoCampaign, counter: CampaignsTracker.Counter): Boolean =
    campaign.info.rewardGrantLimits.fits(campaign.info.name, counter)

/** The trigger of this offer with [triggerId]. */
internal fun ILtoCampaign.getSuitableTrigger(triggerId: String): Trigger? = ltoContext.triggers.firstOrNull { it.id == triggerId }

/** The first trigger of this offer that [event] launches (a trigger without events suits every event). */
internal fun ILtoCampaign.getSuitableTrigger(event: String, params: Map<String, Any>?): Trigger? =
    ltoContext.triggers.firstOrNull { it.events.matches(event, params) }
