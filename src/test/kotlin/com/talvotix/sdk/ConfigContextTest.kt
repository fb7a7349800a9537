/*
 * Checks where a client's config comes from at start (the bundled config, a context saved through
 * `CampaignsStorage`, or one loaded from a stub server) and how JSON is parsed into the
 * `CampaignsContext` model. `parse` and `store` write a context into storage before `newClient`,
 * so the next client starts from it. `servers` holds every stub server still running, so `stop`
 * can shut them all. `served` asks silently, and `banner` lists the ids of the news/banner
 * content.
 */
package com.talvotix.sdk

import com.talvotix.sdk.core.CampaignsStorage
import com.talvotix.sdk.model.*
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The config a client starts from (stored, bundled) and the context model it is parsed into. */
@RunWith(RobolectricTestRunner::class)
class ConfigContextTest {
    /**
     * A test may start several servers; one stopped mid-test is removed so `stop` does not stop it
     * twice.
     */
    private val servers = mutableListOf<StubServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    /**
     * A JSON string that does not parse makes `!!` throw and fails the test.
     */
    private fun parse(json: String) = JsonFacade.fromJson(json, CampaignsContext::class.java)!!

    private fun store(json: String) = CampaignsStorage(RuntimeEnvironment.getApplication()).saveObject(parse(json))

    private fun Talvotix.served(event: String) = campaign(event, silent = true)?.name

    private fun Talvotix.banner() = getContentList("news", "banner").map { it.id }

    @Test
    fun freshClientWithoutNetworkStartsFromBundledConfig() {
        // No stub server is started in this test.
        val client = newClient()
        assertTrue(client.isInitialized())
        // Blocks until the initialized stream emits at least once.
        client.observeInitialized().blockingFirst()
        assertEquals("default_interstitial", client.campaign("level_complete")?.name)
        assertEquals(listOf("coins_small" to ProductType.CONSUMABLE, "remove_ads" to ProductType.NON_CONSUMABLE),
            client.inappProducts.map { it.productId to it.type })
        assertEquals(listOf("vip_weekly"), client.subscriptionProducts.map { it.productId })
        assertEquals(mapOf("period" to "week"), client.subscriptionProducts[0].productContext)
        assertEquals(30.0, client.limits.globalIntervalSeconds)
        assertEquals(listOf("remove_ads"), client.limits.temporaryLimits.single().includedProducts)
        assertEquals(listOf("welcome"), client.banner())
        assertEquals(mapOf("value" to true), client.features.getFeature("daily_bonus"))
    }

    @Test
    fun campaignKindsParseIntoTheirClassesAndUnknownKindIsSkipped() {
        // "hologram" is a type the model does not know.
        val context = parse(contextJson(campaignJson("ads", "interstitial", "e"), campaignJson("odd", "hologram", "e"),
            campaignJson("shop", "inapp", "e", """, "products": [{"product_id": "p", "type": "consumable"}]"""),
            campaignJson("lto", "lto_subscription", "e"), campaignJson("gift", "lto_bonus", "e")))
        val campaigns = context.parsedCampaigns("client")
        // The unknown kind is dropped and the rest keep their order.
        assertEquals(listOf("ads", "shop", "lto", "gift"), campaigns.map { it.name })
        // interstitial, inapp, lto_subscription and lto_bonus map to four different model classes.
        assertEquals(listOf(BasicCampaign::class, ProductCampaign::class, LtoCampaign::class, LtoBonusCampaign::class),
            campaigns.map { it::class })
        assertEquals(ProductType.CONSUMABLE, (campaigns[1] as ICampaignWithProducts).products.single().type)
        assertEquals(CampaignType.LTO_SUBSCRIPTION, campaigns[2].type)
    }

    @Test
    fun storedContextWinsAndBundledFillsOnlyItsGaps() {
        val stored = campaignJson("stored_interstitial", "interstitial", "level_complete")
        store(contextJson(stored))
        val bare = newClient()
        // The stored context supplies this campaign, while the bundled config still answers
        // store_open and supplies products, limits and content the stored one lacks.
        assertEquals("stored_interstitial", bare.served("level_complete"))
        assertEquals("default_store_offer", bare.served("store_open"))
        assertEquals(listOf("coins_small", "remove_ads"), bare.inappProducts.map { it.productId })
        assertEquals(30.0, bare.limits.globalIntervalSeconds)
        assertEquals(listOf("welcome"), bare.banner())

        // A temporary limits group may leave out its products.
        store(contextJson(stored, extra = """, "default_products": [{"product_id": "gems", "type": "consumable"}],
            "limits": {"global_interval": 5, "temporary_limits": [{"id": 2, "period": 60}]},
            "content": {"news": {"banner": [{"id": "stored"}]}}"""))
        val full = newClient()
        // Once the stored context has its own products, they replace the bundled ones, and the
        // bundled subscription product is not added either.
        assertEquals(listOf("gems"), full.inappProducts.map { it.productId })
        assertTrue(full.subscriptionProducts.isEmpty())
        assertEquals(5.0, full.limits.globalIntervalSeconds)
        assertEquals(listOf("stored"), full.banner())
        assertEquals("stored_interstitial", full.campaign("level_complete")?.name)
    }

    @Test
    fun storedContextSurvivesColdStartAndResetAndForceUpdateDropsIt() {
        val server = startServer().also { servers += it }
        // The first client loads the server's context and stores it; the server is then stopped
        // and dropped from `servers`.
        val first = loadedClient(server)
        waitFor { first.isConfigLoaded }
        server.stop().also { servers -= server }

        val cold = newClient()
        assertTrue(cold.isConfigLoaded)
        // With no server reachable, a cold start uses the stored remote context and counts as
        // loaded.
        assertEquals("remote_interstitial", cold.served("level_complete"))
        // Reset drops the stored context at once and falls back to the bundled default.
        cold.resetAndForceUpdate()
        assertFalse(cold.isConfigLoaded)
        assertEquals("default_interstitial", cold.served("level_complete"))

        servers += startServer(contextJson(campaignJson("fresh_interstitial", "interstitial", "level_complete")))
        // A second reset against a new server loads and applies its context.
        cold.resetAndForceUpdate()
        waitFor { cold.served("level_complete") == "fresh_interstitial" && cold.isConfigLoaded }
    }
}
