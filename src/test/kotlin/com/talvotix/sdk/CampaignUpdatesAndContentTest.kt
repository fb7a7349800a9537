/*
 * Checks three read paths. Campaign-update streams emit as state changes and complete on
 * unsubscribe, content lists are filtered by tags, and feature values follow their targeting.
 * Updates are captured with test subscribers, while the test drives changes by tracking product
 * use, setting subscription status and cycling an activity's lifecycle. Content and feature tests
 * only read a context passed as top-level extra JSON.
 */
package com.talvotix.sdk

import android.app.Activity
import com.talvotix.sdk.model.CampaignType.IN_APP
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Campaign updates, content and features. */
@RunWith(RobolectricTestRunner::class)
class CampaignUpdatesAndContentTest {
    private lateinit var server: StubServer

    @After fun stop() = server.stop()

    /**
     * Unlike the other suites, `extra` comes first here, so a call with campaigns must pass a
     * (possibly empty) `extra` string before them.
     */
    private fun client(extra: String, vararg campaigns: String) =
        loadedClient(startServer(contextJson(*campaigns, extra = extra)).also { server = it })

    @Test fun campaignUpdatesFollowChangesUntilUnsubscribed() {
        // "vip" needs an inactive subscription plus "pack" purchased. "pet_shop" nests "yarn" with
        // a limit of one per session.
        val client = client("", served("vip", ""","subscription_status":"inactive_users",
            "include_if_any_purchased":[{"product":"pack"}]"""), served("pet_shop", ""","nested_campaigns":[{"name":"pet_shop_yarn",
            "product_id":"yarn","type":"info","session_limit":1}]""", "inapp"))
        // A started activity lets the test later stop and restart it to open a new session.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val updates = client.subscribeCampaignUpdates("vip").test()
        // Using a product the rule does not name emits nothing.
        client.trackOrdinaryProductUsed("other")
        updates.assertValueCount(0)
        client.trackOrdinaryProductUsed("pack")
        client.subscriptionStatus = SubscriptionState.ACTIVE
        // The use of "pack" and the later status change each emit a value for "vip".
        assertEquals(listOf("vip", "vip"), updates.values().map { it.name })
        client.unsubscribeCampaignUpdates("vip")
        client.subscriptionStatus = SubscriptionState.INACTIVE
        // After unsubscribing the stream completes, and the status change emits nothing more.
        updates.assertValueCount(2).assertComplete()
        // The parent campaign is asked for and shown before subscribing to its updates.
        client.campaign("pet_shop")
        client.trackImpression(IN_APP)
        val shop = client.subscribeCampaignUpdates("pet_shop").test()
        client.trackOrdinaryProductUsed("yarn")
        shop.assertValueCount(1)
        activity.pause().stop().restart() // a new session opens the yarn nested campaign again
        shop.assertValueCount(2)
    }

    @Test fun contentByTagsAndTime() {
        val client = client(""", "content": {"news": {"banner": [{"id": "a", "tags": ["en", "sale"], "created_at": 200},
            {"id": "b", "tags": ["en"], "created_at": 100}, {"id": "c", "created_at": 300}]}}""")
        fun ids(vararg tags: String) = client.getContentList("news", "banner", tags.toList()).map { it.id }
        // With no tags the items come back in their listed order, not sorted by `created_at`.
        assertEquals(listOf("a", "b", "c"), ids())
        assertEquals(listOf("a", "b"), ids("en"))
        // Every tag asked for must be present, so only "a" carries both "en" and "sale".
        assertEquals(listOf("a"), ids("en", "sale"))
        // Earliest and latest go by `created_at`: "b" at 100 and "c" at 300.
        assertEquals("b", client.getEarliestContent("news", "banner")?.id)
        assertEquals("c", client.getLatestContent("news", "banner")?.id)
    }

    @Test fun featuresWithAndWithoutTargeting() {
        val client = client(""", "features": {"level_cap": 30,
            "daily_bonus": {"value": false, "subscription_status": "active_users"}}""")
        // A bare number comes back wrapped under "value" as a Double.
        assertEquals(mapOf("value" to 30.0), client.features.getFeature("level_cap"))
        assertEquals(mapOf("value" to true), client.features.getFeature("daily_bonus")) // the bundled one
        client.subscriptionStatus = SubscriptionState.ACTIVE
        assertEquals(mapOf("value" to false), client.features.getFeature("daily_bonus"))
        // An unknown feature yields null rather than an empty map.
        assertNull(client.features.getFeature("missing"))
    }
}
