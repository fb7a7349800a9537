package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

/** Purchase-history filters; an empty set is no rule. */
data class PurchaseLimits(
    val excludeIfAllPurchased: Set<String>,
    val excludeIfAnyPurchased: Set<String>,
    val includeIfAllPurchased: Set<String>,
    val includeIfAnyPurchased: Set<String>
)

/** Referrer filters; an empty set is no rule (an included list needs a referrer in it). */
data class ReferrerLimits(val includedReferrers: Set<String>, val excludedReferrers: Set<String>) {
    /**
     * A null referrer passes only when the included set is empty. For example, with included {a}
     * and excluded {b}, "a" passes, while "b" and null fail.
     */
    fun isCorresponded(referrerId: String?): Boolean =
        (includedReferrers.isEmpty() || referrerId in includedReferrers) && referrerId !in excludedReferrers
}

/** The app a cross-promo card promotes. */
data class PromotedApplication(@SerializedName("package_name") val packageName: String = "")

/**
 * True when the used products fit the limits: not all of excludeIfAll used, none of excludeIfAny,
 * all of includeIfAll, at least one of includeIfAny.
 */
fun isCorresponds(limits: PurchaseLimits, usedProducts: Collection<String>): Boolean {
    /**
     * This is a set because it is looked up repeatedly. A product that appears twice in
     * usedProducts counts once.
     */
    val used = usedProducts.toSet()
    return with(limits) {
        // This guard is needed because containsAll of an empty set is always true. Without it, an
        // empty excludeIfAll set would exclude everyone.
        !(excludeIfAllPurchased.isNotEmpty() && used.containsAll(excludeIfAllPurchased)) &&
                excludeIfAnyPurchased.none { it in used } &&
                used.containsAll(includeIfAllPurchased) &&
                (includeIfAnyPurchased.isEmpty() || includeIfAnyPurchased.any { it in used })
    }
}
