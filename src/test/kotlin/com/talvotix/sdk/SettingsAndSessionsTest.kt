/*
 * Tests that client settings persist across client instances and are cleared by resetState, that
 * the status observers fire only on real changes, that the session number grows when the app
 * returns to the foreground, and that version comparison and the locale helper behave as expected.
 * Each test except versionsAndLocale starts a StubServer in the server field, and stop() shuts it
 * down after the test.
 */
package com.talvotix.sdk

import android.app.Activity
import com.talvotix.android.plugin.utils.updateCurrentLocale
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.utils.VersionNumber
import com.talvotix.stub.StubServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** Persisted settings and statuses, change observers, resetState, sessions, locale. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndSessionsTest {
    /**
     * Left uninitialised by versionsAndLocale, which starts no server.
     */
    private lateinit var server: StubServer

    /**
     * The isInitialized check keeps stop() from throwing after a test that never assigned server.
     */
    @After
    fun stop() { if (::server.isInitialized) server.stop() }

    @Test
    fun settingsSurviveNewClientAndResetStateClearsThem() {
        server = startServer()
        val source = MediaSource("fb", "spring")
        newClient().apply {
            isGdprGranted = true; environment = Environment.STAGE; turnOffGeoIP = true; mediaSource = source
            subscriptionStatus = SubscriptionState.TRIAL; authorizationStatus = AuthorizationStatus.AUTHORIZED
            referrerId = "friend"; adjustId = "adj-1"; setFirebaseAppInstanceId("fb-1")
            trackExternalInApp("gems", "0.99", "USD")
        }
        // Waits for two recorded context requests, so the restarted client's request lands at
        // index 2.
        waitFor { server.contextRequests.size == 2 }
        val restarted = newClient()
        // The expected values follow the order in settings(), and trackExternalInApp shows up as
        // InAppStatus.PURCHASED.
        assertEquals(listOf(true, Environment.STAGE, true, source, SubscriptionState.TRIAL, InAppStatus.PURCHASED,
            AuthorizationStatus.AUTHORIZED, "friend", "fb-1"), restarted.settings())
        // The persisted geo-IP flag, media source and adjust id reach the requests of the new client.
        restarted.resetAndForceUpdate()
        // The stub keeps the adjust id and the geo-IP flag even though settings() leaves them out,
        // so they are checked in the request bodies.
        waitFor { server.contextRequests.size == 3 }
        assertEquals("fb", server.contextRequests[2]["media_source"].asJsonObject["media_source"].asString)
        assertTrue(server.contextRequests[2]["turn_off_geo_ip"].asBoolean)
        assertEquals("adj-1", server.tokenRequests.last()["adjust_id"].asString)

        // After resetState, a fresh client reads the defaults, with null for referrerId and
        // firebaseAppInstanceId.
        restarted.resetState()
        assertEquals(listOf(false, Environment.PROD, false, MediaSource(), SubscriptionState.INACTIVE,
            InAppStatus.NEVER_PURCHASED, AuthorizationStatus.UNKNOWN, null, null), newClient().settings())
    }

    /**
     * Packs nine properties into one list, so a single assertEquals compares them all.
     */
    private fun Talvotix.settings() = listOf(isGdprGranted, environment, turnOffGeoIP, mediaSource,
        subscriptionStatus, inAppStatus, authorizationStatus, referrerId, firebaseAppInstanceId)

    @Test
    fun statusChangesEmitOnceAndReachCampaignRules() {
        // Appends a subscription_status condition to the vip campaign, which gates it on an active
        // subscription.
        server = startServer(contextJson(campaignJson("vip", "interstitial", "level_complete",
            """, "subscription_status": "active_users"""")))
        val client = loadedClient(server)
        // Slots: 0 subscription, 1 in-app, 2 authorization, 3 referrer.
        val counts = IntArray(4)
        client.observeSubscriptionStatusChanged().subscribe { counts[0]++ }
        client.observeInAppStatusChanged().subscribe { counts[1]++ }
        client.observeAuthorizationStatusChanged().subscribe { counts[2]++ }
        client.observeReferrerChanged().subscribe { counts[3]++ }
        // INACTIVE is already the default, so this assignment emits nothing and the campaign stays
        // unavailable.
        client.subscriptionStatus = SubscriptionState.INACTIVE
        assertFalse(client.isCampaignAvailableFor("vip", "level_complete"))
        // The second pass repeats the same values and must emit nothing.
        repeat(2) {
            client.subscriptionStatus = SubscriptionState.ACTIVE
            client.trackExternalInApp("gems", "0.99", "USD")
            client.authorizationStatus = AuthorizationStatus.AUTHORIZED
            client.referrerId = "friend"
        }
        assertTrue(client.isCampaignAvailableFor("vip", "level_complete"))
        client.referrerId = null
        // Trace: subscription goes INACTIVE→ACTIVE for 1 emission, and the second ACTIVE adds
        // none. Referrer goes null→"friend" and then "friend"→null, which gives 2.
        assertArrayEquals(intArrayOf(1, 1, 1, 2), counts)
    }

    @Test
    fun sessionNumberGrowsOnForegroundAfterBackground() {
        server = startServer()
        val client = newClient()
        val numbers = mutableListOf<Int>()
        client.observeSessionNumberChanged().subscribe { numbers += it }
        // The observer gets 1 here, the first entry of numbers.
        client.initialSetup()
        assertEquals(1, client.sessionNumber)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Creating and resuming the first activity does not count as a new session.
        assertEquals(1, client.sessionNumber)
        // Only the return from stop to foreground increments the number to 2, and a new client
        // reads 2 back.
        activity.pause().stop().restart()
        assertEquals(listOf(1, 2), numbers)
        assertEquals(2, newClient().sessionNumber)
    }

    @Test
    fun versionsAndLocale() {
        // "4.3" and "4.3.0" compare as equal, so missing parts act as zero.
        assertTrue(VersionNumber("4.3").isAtLeast("4.3.0") && VersionNumber("4.3").isNotMore("4.3.0"))
        // Parts compare as numbers, so 10 > 9 and "4.10" ranks above "4.9".
        assertTrue(VersionNumber("4.10").isAtLeast("4.9") && !VersionNumber("4.10").isNotMore("4.9"))
        assertFalse(VersionNumber("4.3.1").isNotMore("4.3") || VersionNumber("4.3").isAtLeast("4.3.1"))

        val app = RuntimeEnvironment.getApplication()
        // The tag "de-DE" must become Locale.GERMANY as the first configured locale.
        app.updateCurrentLocale("de-DE")
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])
    }
}
