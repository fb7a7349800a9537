/*
 * Holds one ad impression record whose fields Gson reads from the JSON keys named in the
 * SerializedName annotations, and converts it into the analytics library's
 * IronSourceImpressionData through mapData.
 */
package com.talvotix.android.plugin.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.IronSourceImpressionData

/**
 * Only id and network are declared non-null; the other ten fields are nullable, so keys missing
 * from the JSON leave them null.
 */
data class GDFIronSourceImpression(
    @SerializedName("UnitId") val id: String,
    @SerializedName("Network") val network: String,
    @SerializedName("ImpressionId") val impressionId: String?,
    @SerializedName("Revenue") val revenue: Double?,
    @SerializedName("Precision") val precision: String?,
    @SerializedName("AdUnit") val adUnit: String?,
    @SerializedName("InstanceName") val instanceName: String?,
    @SerializedName("Ab") val ab: String?,
    @SerializedName("AuctionId") val auctionId: String?,
    @SerializedName("SegmentName") val segmentName: String?,
    @SerializedName("LifetimeRevenue") val lifetimeRevenue: Double?,
    @SerializedName("EncryptedCPM") val encryptedCPM: String?
) {

    fun mapData(): IronSourceImpressionData {
        // Arguments are passed by position, in an order different from the declaration above:
        // adUnit and instanceName come before revenue and precision.
        return IronSourceImpressionData(
            id,
            network,
            impressionId,
            adUnit,
            instanceName,
            revenue,
            precision,
            ab,
            auctionId,
            segmentName,
            lifetimeRevenue,
            encryptedCPM
        )
    }
}
