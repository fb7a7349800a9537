/*
 * Runs one client session against a StubServer that serves TalvotixExample.json. The test loads
 * the config, asks for campaigns at two placements, tracks an impression, a click, a purchase and
 * a reward, and then prints what the server recorded. It asserts nothing and reports only through
 * println.
 */
package com.talvotix.sdk

import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.CampaignType
import com.talvotix.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The SDK's start, run by README: the backend stand-in serves TalvotixExample.json, the game creates
 * the client, loads the config, is served a campaign, tracks it and buys its product.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixExample {
    @Test
    fun run() {
        val server = StubServer(File("src/test/kotlin/com/talvotix/sdk/TalvotixExample.json").readText(), RATES)
        // The stub binds a free port, so its url is known only after construction and is published
        // here before the client is loaded.
        System.setProperty("talvotix.server.url", server.url)

        val client = loadedClient(server)
        client.tweakAnalyticsConfig(AnalyticsConfiguration(batchSize = 1))
        println("config loaded: ${client.isConfigLoaded}, session ${client.sessionNumber}")
        println("campaign for store_open: ${client.campaign("store_open")}")
        println("campaign for level_start: ${client.campaign("level_start")}")

        client.trackImpression(CampaignType.IN_APP)
        client.trackProductClick(CampaignType.IN_APP, "coins_pack")
        client.trackInApp("coins_pack", 1.99, "USD", "order-1", "token-1")
        client.trackRewardGranted("free_coins")
        println("processed purchase coins_pack: ${client.hasProcessedPurchase("coins_pack")}")

        // Four events match the four track calls, and the validation comes from the purchase, so
        // printing waits until both arrive.
        waitFor { server.events.size >= 4 && server.validations.isNotEmpty() }
        println("the server received:")
        server.events.forEach { println("  event ${it["type"]}: ${it["data"]}") }
        server.validations.forEach { println("  validation $it") }
        // No @After exists here, so the server is stopped inline.
        server.stop()
    }
}
