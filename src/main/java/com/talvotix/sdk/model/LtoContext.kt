package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Launch and lifetime rules of a limited-time offer. Times named *Millis are epoch/duration
 * milliseconds, *Sec epoch seconds; a null limit means no limit.
 */
data class LtoContext(
    /** Offers sharing a tag never run at the same time on different spots. */
    @SerializedName("tag") val tag: LtoTag = LtoTag(),
    @SerializedName("spots") val spots: List<Spot> = emptyList(),
    @SerializedName("triggers") val triggers: List<Trigger> = emptyList(),
    @SerializedName("duration_millis") val duration: Long = 0,
    @SerializedName("activation_delay_millis") val activationDelay: Long = 0,
    @SerializedName("activation_limit") val activationLimit: Int? = null,
    @SerializedName("daily_activation_limit") val dailyActivationLimit: Int? = null,
    @SerializedName("impression_per_activation_limit") val impressionPerActivationLimit: Int? = null,
    @SerializedName("stop_on_product_purchase") val stopOnProductPurchase: Boolean = false,
    @SerializedName("stop_reward_after_watching_count") val stopRewardAfterWatchingCount: Int? = null,
    @SerializedName("can_be_updated_while_active") val canBeUpdatedWhileActive: Boolean = false,
    @SerializedName("period_limit") val periodLimit: LtoPeriodLimit? = null,
    @SerializedName("app_version_limit") val appVersionLimit: VersionLimit? = null,
    @SerializedName("start_time_limit") val startTimeLimitSec: Long? = null,
    @SerializedName("end_time_limit") val endTimeLimitSec: Long? = null,
    @SerializedName("forced_finish_time") val forcedFinishTimeSec: Long? = null
)

/**
 * Only the name is compared; offers with equal tag names are the ones kept from running at the
 * same time.
 */
data class LtoTag(@SerializedName("name") val name: String = "")

/** Launches are allowed only inside (startTimeMillis, endTimeMillis); forceStop ends offers at its end. */
data class LtoPeriodLimit(
    @SerializedName("start_time_millis") val startTimeMillis: Long = 0,
    @SerializedName("end_time_millis") val endTimeMillis: Long = Long.MAX_VALUE,
    @SerializedName("activation_limit") val activationLimit: Int? = null,
    @SerializedName("force_stop") val forceStop: Boolean? = null
)

/** What launches an offer: one of [events] (any event when null or empty). */
data class Trigger(
    @SerializedName("id") val id: String = "",
    @SerializedName("is_priority_launch") val isPriorityLaunch: Boolean? = null,
    @SerializedName("activation_period") val activationPeriodInMinutes: Long? = null,
    @SerializedName("events") val events: List<Event>? = null
)

/**
 * LtoInfo.spot holds this name; an offer runs on one spot at a time.
 */
data class Spot(@SerializedName("name") val name: String = "")

/** Inclusive app version range; either bound may be absent. */
data class VersionLimit(
    @SerializedName("version_from") val versionFrom: String? = null,
    @SerializedName("version_to") val versionTo: String? = null
)

/** Image shown on an LTO spot (asset file name by spot name). */
data class DefaultContentItem(
    @SerializedName("name") val name: String = "",
    @SerializedName("filename") val filename: String = ""
)

/** A running offer: which campaign, on which spot, from when until when. */
data class LtoInfo(
    val campaignName: String,
    val spot: String,
    val badgeCreative: String?,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val campaign: ILtoCampaign?,
    val hasPriority: Boolean?,
    val launchedTrigger: String?
)
