/*
 * Checks which campaign a loaded client serves for an event, and how targeting rules, impression
 * and click limits, purchase and referrer lists, global and temporary limits, grants and
 * impression counters change that answer. Each test calls `client` to start a stub server with a
 * context built from `served` campaigns. It then reads names through `names`, whose result lines
 * up position by position with the events asked. Between two such queries the state changes only
 * through the client's tracking calls and status setters.
 */
package com.talvotix.sdk

import com.talvotix.sdk.model.CampaignType.INTERSTITIAL
import com.talvotix.sdk.model.CampaignType.NOTIFICATION
import com.talvotix.sdk.model.CampaignType.RATE_REVIEW
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A campaign served for the event of its own name; [rules] is extra JSON starting with a comma. */
fun served(name: String, rules: String = "", type: String = "notification") = campaignJson(name, type, name, rules)

/** Serving under rules and limits, defaults and silent asks; grants and products used; impression numbers. */
@RunWith(RobolectricTestRunner::class)
class CampaignSelectionTest {
    // Only `client` assigns this, so every test must call `client` before `stop` runs, or the
    // lateinit read throws.
    private lateinit var server: StubServer

    @After fun stop() = server.stop()

    // Builds a context from the campaign JSON strings plus top-level `extra`, starts a server for
    // it and remembers that server for `stop`. It returns a client that has already applied that
    // context.
    private fun client(vararg campaigns: String, extra: String = "") =
        loadedClient(startServer(contextJson(*campaigns, extra = extra)).also { server = it })

    // Each lookup is not silent, so it counts as an event for the campaign served, as the first
    // test shows for `eventNumber`.
    private fun Talvotix.names(vararg events: String) = events.map { campaign(it)?.name }

    @Test fun servesByEventWithDefaultsAsFallbackAndSilentRecordsNothing() {
        val client = client(served("news"))
        // A silent ask returns the campaign but leaves its event number at 0.
        val silent = client.campaign("news", silent = true)!!
        assertEquals(0, client.getLastImpression(silent, "news").eventNumber)
        // The same object comes back for the non-silent ask, which raises the event number to 1.
        assertSame(silent, client.campaign("news"))
        assertEquals(1, client.getLastImpression(silent, "news").eventNumber)
        assertNull(client.campaign("unknown"))
        assertTrue(client.isCampaignAvailableFor("news", "news"))
        assertFalse(client.isCampaignAvailableFor("news", "unknown"))
        // No served campaign listens to level_complete, so the bundled default interstitial
        // answers and its impression is flagged as default config.
        val fallback = client.campaign("level_complete")!!
        assertEquals("default_interstitial", fallback.name)
        assertTrue(client.getLastImpression(fallback, "level_complete").isDefaultConfig)
        // The second context request reports the default type served above.
        client.update()
        waitFor { server.contextRequests.size == 2 }
        assertEquals("[\"interstitial\"]", server.contextRequests[1]["used_default_campaign_types"].toString())
    }

    @Test fun statusRules() {
        val client = client(served("sub", ""","subscription_status":"active_users""""),
            served("inapp", ""","inapp_status":"paying_users""""),
            served("auth", ""","social_authorization_status":"authorized""""),
            served("paying", ""","paying_status":"paying_users""""), served("free", ""","paying_status":"free_users""""),
            served("odd", ""","subscription_status":"martians""""))
        val events = arrayOf("sub", "inapp", "auth", "paying", "free", "odd")
        // With nothing set, only the free-users rule passes. The unknown status value "martians"
        // is never served in any of the three states below.
        assertEquals(listOf(null, null, null, null, "free", null), client.names(*events))
        client.subscriptionStatus = SubscriptionState.ACTIVE
        // An active subscription satisfies both the subscription rule and the paying rule, and it
        // drops the free one.
        assertEquals(listOf("sub", null, null, "paying", null, null), client.names(*events))
        client.subscriptionStatus = SubscriptionState.INACTIVE
        client.authorizationStatus = AuthorizationStatus.AUTHORIZED
        client.trackExternalInApp("gems", "1", "USD")
        // An inactive subscription plus a tracked in-app purchase satisfies both the in-app rule
        // and the paying rule. Authorization alone satisfies the social rule.
        assertEquals(listOf(null, "inapp", "auth", "paying", null, null), client.names(*events))
    }

    @Test fun impressionAndClickLimits() {
        val client = client(served("once", ""","session_impression_limit":1"""),
            served("rate", ""","click_limit":1""", "rate_review"))
        assertEquals(listOf("once", "rate"), client.names("once", "rate"))
        // The impression is tracked by type only, yet it uses up the one-per-session limit of the
        // notification "once".
        client.trackImpression(NOTIFICATION)
        client.trackClick(RATE_REVIEW)
        assertEquals(listOf(null, null), client.names("once", "rate"))
        // A second client on the same server opens a new session: the session impression limit
        // starts over, but the click limit still blocks "rate".
        assertEquals(listOf("once", null), loadedClient(server).names("once", "rate")) // a new session
    }

    @Test fun purchaseAndReferrerLimits() {
        val client = client(served("before", ""","exclude_if_any_purchased":[{"product":"pack"}]"""),
            served("after", ""","include_if_all_purchased":[{"product":"pack"}]"""),
            served("friends", ""","include_referrer_ids":[{"id":"ref1"}]"""),
            served("others", ""","exclude_referrer_ids":[{"id":"ref1"}]"""))
        // Before any purchase or referrer, only the exclude rules let their campaigns through.
        assertEquals(listOf("before", null, null, "others"), client.names("before", "after", "friends", "others"))
        client.trackExternalInApp("pack", "1", "USD")
        client.referrerId = "ref1"
        // Buying "pack" and setting the referrer flips all four answers.
        assertEquals(listOf(null, "after", "friends", null), client.names("before", "after", "friends", "others"))
    }

    // The extra limits set an hour between interstitials and one notification per session. They
    // also add a temporary group that, once "vip" is bought, allows zero rate-review shows a day.
    @Test fun globalLimitsAndTemporaryGroupAfterPurchase() {
        val client = client(served("note"), served("ad", type = "interstitial"), served("rate", type = "rate_review"),
            extra = """, "limits": {"interstitial_interval": 3600, "notifications_limits": {"session": 1}, "temporary_limits":
                [{"id": 1, "include_if_any_purchased": [{"product": "vip"}], "rate_and_reviews_limits": {"daily": 0}}]}""")
        assertEquals(listOf("note", "ad", "rate"), client.names("note", "ad", "rate"))
        client.trackImpression(NOTIFICATION)
        client.trackImpression(INTERSTITIAL)
        client.trackExternalInApp("vip", "1", "USD")
        // "note" is over its session limit, "ad" is inside the 3600 s interval, and "rate" is
        // blocked by the now active temporary group.
        assertEquals(listOf(null, null, null), client.names("note", "ad", "rate"))
    }

    @Test fun grantsAndProductsUsedCountTowardLimits() {
        // "gift" allows one bonus grant ever and "rv" one reward grant per session for its nested
        // product "coins". "boost" needs "booster" among purchased products.
        val client = client(served("gift", ""","products":[{"product_id":"gift"}],"global_bonus_grant_limit":1""", "bonus"),
            served("rv", ""","nested_campaigns":[{"name":"rv_coins","product_id":"coins","type":"rewarded"}],
                "session_rv_grant_limit":1""", "rewarded_video"),
            served("boost", ""","include_if_any_purchased":[{"product":"booster"}]"""))
        assertEquals(listOf("gift", "rv", null), client.names("gift", "rv", "boost"))
        client.trackFreeBonusGranted("gift")
        client.trackRewardGranted("coins")
        client.trackOrdinaryProductUsed("booster")
        // Granting the two products uses up both grant limits, and using "booster" counts as
        // purchased for the include rule.
        assertEquals(listOf(null, null, "boost"), client.names("gift", "rv", "boost"))
    }

    @Test fun impressionNumbersAcrossSessions() {
        val client = client(served("note"))
        val note = client.campaign("note")!!
        client.trackImpression(NOTIFICATION)
        // A second ask without an impression raises only the event counters.
        client.campaign("note")
        // Reads the last impression stored for campaign `note` and event "note" from the given
        // client, listing the counters in a fixed order.
        fun numbers(c: Talvotix) = with(c.getLastImpression(note, "note")) { listOf(impressionNumber, sessionImpressionNumber,
            campaignTypeImpressionNumber, campaignTypeSessionImpressionNumber, eventNumber, sessionEventNumber, sessionNumber) }
        // One impression and two asks give lifetime and session impression counts of 1, event
        // counts of 2, and session 1.
        assertEquals(listOf(1, 1, 1, 1, 2, 2, 1), numbers(client))
        // Lifetime counts survive the restart, session counts drop to 0, and the session number
        // becomes 2.
        assertEquals(listOf(1, 0, 1, 0, 2, 0, 2), numbers(loadedClient(server))) // restarted: a new session
    }
}
