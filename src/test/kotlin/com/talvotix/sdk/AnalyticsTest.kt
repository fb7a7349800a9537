/*
 * Runs a client against a stub server and checks the analytics events it receives: each test loads
 * a client from a served context, calls track and setter methods, then reads the server's event
 * list. sent() flushes by tracking a marker custom event and waiting until the server holds one
 * more marker than before, then filters by type. The last test changes the batch size and takes
 * the server down to check that events wait in the queue, even across a new client.
 */
package com.talvotix.sdk

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talvotix.android.plugin.model.GDFIronSourceImpression
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.CampaignType.INTERSTITIAL
import com.talvotix.sdk.model.CampaignType.IN_APP
import com.talvotix.sdk.model.CampaignType.REWARDED_VIDEO
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Analytics: what each track call delivers to the server, and the queue. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Nested campaigns pair n_gems with the consumable gems and n_rv with the rewarded rv; product
     * events below are expected under these nested names.
     */
    private val shop = campaignJson("shop_offer", "inapp", "shop", """, "nested_campaigns": [
        {"name": "n_gems", "product_id": "gems", "type": "consumable"}, {"name": "n_rv", "product_id": "rv", "type": "rewarded"}]""")
    private lateinit var server: StubServer

    @After fun stop() = server.stop()

    private fun client(): Talvotix {
        server = startServer(contextJson(shop, campaignJson("inter", "interstitial", "level_complete")))
        // Batch size 1 sends each event on its own, so the marker's arrival means every earlier
        // event has arrived too.
        return loadedClient(server).apply { tweakAnalyticsConfig(AnalyticsConfiguration(batchSize = 1)) }
    }

    /** Sends a marker event and returns the data of the events of [type] received before it (the queue keeps order). */
    private fun Talvotix.sent(type: String): List<JsonObject> {
        // Counts markers already received, so a later sent() waits for its own marker rather than
        // an earlier one.
        val ends = names().count { it == "end" } + 1
        trackCustomEvent("end")
        waitFor { names().count { it == "end" } == ends }
        // Returns every event of the type received so far, not only new ones; each test reads each
        // type once.
        return server.events.mapNotNull { it.data(type) }
    }

    private fun JsonObject.data(type: String) = if (s("type") == type) getAsJsonObject("data") else null
    /**
     * A missing key or JSON null gives null; numbers come back as strings, so the asserts compare
     * "1" and "0.02" as text.
     */
    private fun JsonObject.s(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.fields(vararg keys: String) = keys.map { s(it) }
    /**
     * Names of received custom events in arrival order, markers included.
     */
    private fun names() = server.events.mapNotNull { it.data("custom_session_event")?.s("event_name") }

    @Test
    fun campaignImpressionsClicksAndFails() {
        val c = client()
        // Opening the interstitial campaign makes it the one the impression fail is counted under,
        // with session impression number 0.
        c.campaign("level_complete")
        c.trackImpressionFail(INTERSTITIAL, "no_fill")
        assertEquals("shop_offer", c.campaign("shop")?.name)
        c.trackImpression(IN_APP) // the parent and each nested campaign
        c.trackProductClick(IN_APP, "gems")
        // The unknown id makes no impression, so n_rv appears twice: once from trackImpression and
        // once here.
        c.trackProductsImpression(IN_APP, listOf("rv", "unknown"))
        val impressions = c.sent("impression")
        assertEquals(listOf("shop_offer", "n_gems", "n_rv", "n_rv"), impressions.map { it.s("campaignName") })
        // The parent's impression is number 1, and nothing has been bought yet.
        assertEquals(listOf("shop", "1", "never_purchased"), impressions[0].fields("eventName", "impressionNumber", "inAppStatus"))
        assertEquals(listOf(listOf("n_gems", "gems", "shop")), c.sent("click").map { it.fields("campaignName", "product_id", "eventName") })
        assertEquals(listOf(listOf("inter", "no_fill", "level_complete", "0")),
            c.sent("impression_fail").map { it.fields("campaignName", "reason", "eventName", "sessionImpressionNumber") })
    }

    @Test
    fun adsImpressions() {
        val c = client()
        c.campaign("level_complete")
        c.trackAdsImpression(INTERSTITIAL, ApplovinImpressionData("unit1", "admob", "imp1", 0.02, "exact"))
        // The shop offers a rewarded product, so a rewarded video belongs to its clicked nested campaign.
        c.campaign("shop")
        c.trackProductClick(IN_APP, "rv")
        val json = """{"UnitId": "is1", "Network": "unity", "ImpressionId": "imp2", "Revenue": 0.5, "AdUnit": "rewarded_video",
            "InstanceName": "bidding", "AuctionId": "a1", "LifetimeRevenue": 2.5}"""
        // The mapped impression is expected under the clicked nested campaign n_rv, with its
        // product rv.
        c.trackAdsImpression(REWARDED_VIDEO, Gson().fromJson(json, GDFIronSourceImpression::class.java).mapData())
        c.trackAdsImpression(IN_APP, ApplovinImpressionData("unit2", "admob", null, 0.1, null)) // not an ads campaign
        // Only the interstitial impression is sent; the IN_APP one makes no event of this type.
        assertEquals(listOf(listOf("inter", "1", "unit1", "admob", "0.02", "exact", "imp1")), c.sent("applovin_ads_impression")
            .map { it.fields("campaignName", "impressionNumber", "adUnitId", "networkName", "publisherRevenue", "precision", "impression_id") })
        assertEquals(listOf(listOf("n_rv", "rv", "is1", "unity", "imp2", "0.5", "rewarded_video", "bidding", "a1", "2.5")),
            c.sent("iron_source_ads_impression").map { it.fields("campaignName", "product_id", "instanceId", "adNetwork",
                "impression_id", "revenue", "adUnit", "instanceName", "auctionId", "lifetimeRevenue") })
    }

    @Test
    fun purchasesAndTransactions() {
        val c = client()
        var changes = 0
        c.observePurchasedProductsChanged().subscribe { changes++ }
        assertFalse(c.hasProcessedPurchase("coins"))
        c.trackExternalInApp("coins", "0.99", "USD", "t0")
        assertTrue(c.hasProcessedPurchase("coins"))
        // An external purchase alone sets the status to purchased and emits one change.
        assertEquals(InAppStatus.PURCHASED to 1, c.inAppStatus to changes)
        c.campaign("shop")
        c.trackImpression(IN_APP)
        c.trackInApp("gems", 1.99, "USD") // no click yet: not linked, dropped
        assertFalse(c.hasProcessedPurchase("gems"))
        c.trackProductClick(IN_APP, "gems")
        // After the click the purchase is linked to n_gems and records purchased, set earlier by
        // the coins purchase.
        c.trackInApp("gems", 1.99, "USD", "t1")
        c.trackProductClick(IN_APP, "sub_w")
        // Reported under the parent shop_offer, as checked below, and counted as the third change.
        c.trackSubscriptionActivation(true, "sub_w", "4.99", "EUR")
        assertEquals(3, changes)
        // Two bonuses make two income events sharing one transaction id and n_gems; the empty
        // expense and correction calls add none.
        c.trackIncomeTransaction("quest", listOf(BonusInfo("coins", "soft", 100, 150), BonusInfo("gems", null, 5, 5)),
            ProductInfo("gems", "1.99", "USD"))
        c.trackExpenseTransaction(emptyList())
        c.trackCorrectionTransaction(emptyList())
        // Each purchase records the status from before it, so coins shows never_purchased.
        assertEquals(listOf(listOf("external_inapp", "coins", "0.99", "USD", "t0", "never_purchased"),
            listOf("n_gems", "gems", "1.99", "USD", "t1", "purchased")), c.sent("in_app")
            .map { it.fields("campaignName", "product_id", "price", "currency", "transaction_id", "inAppStatus") })
        assertEquals(listOf(listOf("shop_offer", "sub_w", "4.99", "EUR", "shop")), c.sent("trial_activation")
            .map { it.fields("campaignName", "product_id", "price", "currency", "eventName") })
        val tx = c.sent("transaction")
        assertEquals(listOf(listOf("income", "quest", "coins", "soft", "100", "150", "n_gems", "gems"),
            listOf("income", "quest", "gems", null, "5", "5", "n_gems", "gems")), tx.map { it.fields("transaction_type",
            "transaction_source", "bonus_type", "group", "bonus_value", "bonus_balance", "campaignName", "product_id") })
        assertEquals(1, tx.map { it.s("transaction_id") }.toSet().size)
    }

    @Test
    fun gameStateCustomEventAndMappings() {
        val c = client()
        c.setGameMode("story")
        c.setGameMaxLevel(10)
        c.setGameLevel(3)
        c.trackCustomEvent("boss", mapOf("hp" to 5))
        c.setUserEmail("a@b.c")
        c.setFirebaseAppInstanceId("fb1")
        c.setFirebaseAppInstanceId("fb1") // unchanged: no event
        c.setFirebaseAppInstanceId(null) // cleared: no event
        val boss = c.sent("custom_session_event").first()
        assertEquals(listOf("boss", "story", "10", "3", "5"), boss.fields("event_name", "mode", "maxLevel", "level") +
            boss.getAsJsonObject("params").s("hp")?.substringBefore('.'))
        assertEquals(listOf("a@b.c"), c.sent("mailing_status_mapping").map { it.s("email") })
        assertEquals(listOf("fb1"), c.sent("firebase_mapping").map { it.s("firebase_app_instance_id") })
        // The getter shows the cleared value, though clearing sent no event.
        assertEquals(null, c.firebaseAppInstanceId)
    }

    @Test
    fun queueSurvivesOutageAndRestartAndFollowsConfig() {
        server = startServer()
        val c = loadedClient(server)
        c.tweakAnalyticsConfig(AnalyticsConfiguration(batchSize = 2))
        // Event a waits in the queue under a batch size of 2.
        c.trackCustomEvent("a")
        c.resetAnalyticsConfig() // back to 20 a batch
        c.trackCustomEvent("b")
        Thread.sleep(500)
        assertEquals(emptyList<String>(), names()) // below the batch size
        c.tweakAnalyticsConfig(AnalyticsConfiguration(batchSize = 1))
        // Batch size 1 sends the whole queue in order, a and b before c.
        c.trackCustomEvent("c")
        waitFor { names() == listOf("a", "b", "c") }
        // d stays queued while the server is down and goes out before e once it is back.
        server.down = true
        c.trackCustomEvent("d")
        Thread.sleep(500)
        server.down = false
        c.trackCustomEvent("e")
        waitFor { names() == listOf("a", "b", "c", "d", "e") }
        server.down = true
        // f reaches the server only through the persisted queue the new client reads.
        c.trackCustomEvent("f")
        Thread.sleep(500)
        server.down = false
        newClient().initialSetup() // a restart sends the persisted queue
        waitFor { names() == listOf("a", "b", "c", "d", "e", "f") }
    }
}
