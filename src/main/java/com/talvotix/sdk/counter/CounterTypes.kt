package com.talvotix.sdk.counter

import java.util.Calendar

/** Scopes of an LTO activation counter: ever, today, and the current activation period. */
enum class ActivationCounterType { GLOBAL, DAILY, PERIOD }

/**
 * Scopes of the tracker's counters (nested campaigns, grants, impressions, clicks): ever, this
 * session, today, and the current LTO activation.
 */
enum class NestedCounterType { GLOBAL, SESSION, DAILY, ACTIVATION }

/** Key of the counters and window start of one trigger of an LTO campaign. */
fun keyCampaignWithTrigger(campaignName: String, triggerId: String): String = "$campaignName#$triggerId"

/** The local calendar day as yyyyMMdd; daily counters restart when it changes. */
internal fun currentDay(): Int = Calendar.getInstance().run {
    get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
}
