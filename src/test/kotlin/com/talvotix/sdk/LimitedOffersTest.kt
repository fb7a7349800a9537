/*
 * Checks limited-time offers. Each campaign's trigger event launches an offer on spot "main" for
 * 60 s, listed in `client.limitedOffers`. `start` serves a normal offer on level_up, a priority
 * offer on boss and a bonus offer on daily with one activation grant, then loads a client before
 * each test. Completions are read by subscribing to `observeCompleteOfferEvents` and idling the
 * main looper, and expiry is driven by advancing that looper.
 */
package com.talvotix.sdk

import android.content.Context
import android.os.Looper.getMainLooper
import com.talvotix.sdk.model.CampaignType.LTO_IN_APP
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An offer on spot "main" for a minute, launched by [event] and served for it while active. */
private fun lto(name: String, event: String, priority: Boolean = false, type: String = "lto_inapp", rules: String = "") =
    """{"name": "$name", "type": "$type", "events": [{"name": "$event"}], "products": [{"product_id": "${name}_pack"}]$rules,
    "lto_context": {"tag": {"name": "$name"}, "spots": [{"name": "main"}], "duration_millis": 60000,
    "stop_on_product_purchase": true, "triggers": [{"id": "t", "is_priority_launch": $priority, "events": [{"name": "$event"}]}]}}"""

/** Limited-time offers launched by triggers, completed, restored, displaced. */
@RunWith(RobolectricTestRunner::class)
class LimitedOffersTest {
    private lateinit var server: StubServer
    /**
     * Reassigned by the restart test to a second client on the same server.
     */
    private lateinit var client: Talvotix

    @Before fun start() {
        server = startServer(contextJson(lto("sale", "level_up"), lto("flash", "boss", priority = true),
            lto("gift", "daily", type = "lto_bonus", rules = ""","activation_bonus_grant_limit":1""")))
        client = loadedClient(server)
    }

    @After fun stop() = server.stop()

    private fun offers() = client.limitedOffers.map { it.campaignName to it.spot }

    /**
     * The subscription is made after the completions, so the assertions rely on earlier
     * completions still reaching it once the main looper idles.
     */
    private fun completed() = client.observeCompleteOfferEvents().test()
        .also { shadowOf(getMainLooper()).idle() }.values().map { it.campaignName }

    @Test fun launchedByTriggerAndCompletedByPurchase() {
        val added = client.observeOfferAdded().test()
        // Asking for the trigger event both serves the campaign and launches its offer, which the
        // added-offer stream reports.
        assertEquals("sale", client.campaign("level_up")?.name)
        assertEquals(listOf("sale" to "main"), offers())
        assertEquals("sale", added.values().single().campaignName)
        client.trackProductClick(LTO_IN_APP, "sale_pack")
        // `stop_on_product_purchase` is set, so buying the offer's product ends it.
        client.trackInApp("sale_pack", 2.0, "USD")
        assertEquals(emptyList<Any>(), offers())
        assertEquals(listOf("sale"), completed())
    }

    @Test fun completedByTimeAndByTheGame() {
        client.campaign("level_up")
        // Sixty-one seconds passes the 60000 ms duration, so "sale" expires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(emptyList<Any>(), offers())
        assertEquals("flash", client.campaign("boss")?.name)
        // The game ends "flash" by name before its time runs out.
        client.completeOffer("flash")
        assertEquals(emptyList<Any>(), offers())
        assertEquals(listOf("sale", "flash"), completed())
    }

    @Test fun restoredAfterRestart() {
        client.campaign("level_up")
        // Offers are persisted under "active_offers" in these preferences; the test waits for the
        // write before starting a second client.
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("talvotix_lto_offers", Context.MODE_PRIVATE)
        waitFor { stored.contains("active_offers") }
        client = loadedClient(server)
        assertEquals(listOf("sale" to "main"), offers())
        assertEquals("sale", client.campaign("level_up")?.name)
        // The restored offer still expires once its minute passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(emptyList<Any>(), offers())
    }

    @Test fun priorityLaunchDisplacesNormalOffer() {
        client.campaign("level_up")
        // The priority launch takes spot "main" from "sale", which is reported as completed.
        assertEquals("flash", client.campaign("boss")?.name)
        assertEquals(listOf("flash" to "main"), offers())
        assertEquals(listOf("sale"), completed())
        assertNull(client.campaign("level_up")) // a normal launch never takes a priority offer's spot
    }

    @Test fun bonusGrantLimitCountsPerActivation() {
        // The first activation serves the bonus offer.
        assertEquals("gift", client.campaign("daily")?.name)
        client.trackFreeBonusGranted("gift_pack") // completes the bonus offer
        assertEquals(emptyList<Any>(), offers())
        Thread.sleep(5) // a relaunch needs a later millisecond than the completion
        assertEquals("gift", client.campaign("daily")?.name)
    }
}
