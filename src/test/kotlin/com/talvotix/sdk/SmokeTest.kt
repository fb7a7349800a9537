package com.talvotix.sdk

import com.talvotix.sdk.model.CampaignType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun servesAndTracks() {
        val server = startServer()
        val client = loadedClient(server)
        client.tweakAnalyticsConfig(com.talvotix.sdk.model.AnalyticsConfiguration(batchSize = 1))
        val campaign = client.campaign("level_complete")
        assertEquals("remote_interstitial", campaign?.name)
        client.trackImpression(CampaignType.INTERSTITIAL)
        waitFor { server.events.isNotEmpty() }
        println(server.events)
        server.stop()
    }
}
