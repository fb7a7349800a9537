/*
 * Checks the remote config load. It covers what the context request carries, what stays in use
 * when the server fails, how setting changes request a new token, and how `resetAndForceUpdate`
 * falls back to bundled defaults before reloading. Tests count `observeConfigLoaded` emissions and
 * inspect the stub server's recorded token and context requests. `waitFor` spins the main looper
 * while the SDK's network work finishes.
 */
package com.talvotix.sdk

import com.google.gson.JsonObject
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The remote config, and the token renewals and fallbacks it rests on. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val server = startServer()

    @After
    fun tearDown() = server.stop()

    @Test
    fun initialSetupLoadsRemoteContext() {
        val client = newClient()
        var loads = 0
        // Subscribing before setup makes sure every load is counted.
        client.observeConfigLoaded().subscribe { loads++ }
        client.mediaSource = MediaSource("ads_net") // loads once itself
        client.initialSetup()
        waitFor { loads == 2 && client.isConfigLoaded }
        // The build time of 1700000000 seconds in the served context is kept as 1700000000000 ms.
        assertEquals(1700000000000L, client.contextSyncTime?.contextBuildTimeMillis)
        assertEquals("remote_interstitial", client.campaign("level_complete")?.name)
        val request = server.contextRequests.last()
        // The request identifies the user by the client id and carries the application name and
        // the media source set above.
        assertEquals(client.clientId, request["user_id"].asString)
        assertEquals("test", request.getAsJsonObject("application")["name"].asString)
        assertEquals("ads_net", request.getAsJsonObject("media_source")["media_source"].asString)
    }

    @Test
    fun serverErrorKeepsContextInUse() {
        // Each failed context load logs this exact message once.
        fun failures() = ShadowLog.getLogsForTag("Talvotix").count { it.msg == "Can't load campaigns context." }
        server.down = true
        val client = newClient()
        var loads = 0
        client.observeConfigLoaded().subscribe { loads++ }
        client.initialSetup()
        waitFor { failures() == 1 }
        // With the first load failed, the bundled default serves, and neither the loaded flag nor
        // a sync time is set.
        assertEquals("default_interstitial", client.campaign("level_complete")?.name)
        assertFalse(client.isConfigLoaded)
        assertNull(client.contextSyncTime)
        // The next load reports the default type that was served.
        server.down = false
        client.update()
        waitFor { loads == 1 }
        assertEquals("[\"interstitial\"]", server.contextRequests.last()["used_default_campaign_types"].toString())
        // With a token held, the context request itself fails: the remote context stays.
        server.down = true
        client.update()
        waitFor { failures() == 2 }
        assertEquals("remote_interstitial", client.campaign("level_complete")?.name)
    }

    @Test
    fun settingChangesRenewToken() {
        val client = loadedClient(server)
        // Applies a change and returns the body of the first token request recorded after it.
        fun renewed(change: () -> Unit): JsonObject {
            val before = server.tokenRequests.size
            change()
            waitFor { server.tokenRequests.size > before }
            return server.tokenRequests.last()
        }
        val contexts = server.contextRequests.size
        // Switching environment renews the token and also triggers a new context request.
        renewed { client.environment = Environment.STAGE }
        waitFor { server.contextRequests.size > contexts }
        assertTrue(renewed { client.turnOffGeoIP = true }["turn_off_geo_ip"].asBoolean)
        assertEquals("adj-1", renewed { client.adjustId = "adj-1" }["adjust_id"].asString)
    }

    @Test
    fun resetAndForceUpdateFallsBackThenReloads() {
        val client = loadedClient(server)
        waitFor { client.isConfigLoaded }
        // The served context is swapped before the reset, so the reload can be told apart from the
        // first load.
        server.context = contextJson(campaignJson("remote_v2", "interstitial", "level_complete"))
        var reloaded = false
        client.observeConfigLoaded().subscribe { reloaded = true }
        val tokens = server.tokenRequests.size
        client.resetAndForceUpdate()
        // Right after the reset the bundled default answers, before any reload arrives.
        assertEquals("default_interstitial", client.campaign("level_complete", silent = true)?.name)
        assertFalse(client.isConfigLoaded)
        waitFor { reloaded }
        assertEquals("remote_v2", client.campaign("level_complete")?.name)
        // The reset also requests a new token.
        assertTrue(server.tokenRequests.size > tokens)
    }
}
