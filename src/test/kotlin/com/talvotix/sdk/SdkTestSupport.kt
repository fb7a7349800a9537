package com.talvotix.sdk

import android.os.Looper
import com.talvotix.stub.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A context holding the given campaigns; [extra] is more top-level JSON starting with a comma. */
fun contextJson(vararg campaigns: String, extra: String = ""): String =
    """{"context_build_time": 1700000000, "campaigns": [${campaigns.joinToString()}]$extra}"""

/**
 * [rules] is spliced in right after "events", so it must start with a comma.
 */
fun campaignJson(name: String, type: String, event: String, rules: String = ""): String =
    """{"name": "$name", "type": "$type", "events": [{"name": "$event"}]$rules}"""

/**
 * 1 USD = 0.5 EUR, so 10 EUR exchanges to 20 USD.
 */
const val RATES = """{"base": "USD", "rates": {"EUR": 0.5}}"""

/** Starts the backend stand-in and points the SDK at it. */
fun startServer(context: String = contextJson(campaignJson("remote_interstitial", "interstitial", "level_complete"))) =
    StubServer(context, RATES).also { System.setProperty("talvotix.server.url", it.url) }

/**
 * Clients created after startServer() read the URL that startServer() set.
 */
fun newClient(exchange: Boolean = true) = Talvotix(RuntimeEnvironment.getApplication(),
    TalvotixConfig("test", enableCurrencyExchange = exchange))

/** Runs the main looper until the condition holds (the SDK's I/O runs on other threads). */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // Runs the callbacks posted to the main looper, which the tests otherwise never drive.
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked before the deadline, so a condition that holds on the last pass
        // still succeeds.
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/** A client after initialSetup() that has applied the server's context. */
fun loadedClient(server: StubServer): Talvotix = newClient().also { client ->
    var loaded = false
    // Subscribes before initialSetup() so the load signal cannot be missed.
    client.observeConfigLoaded().subscribe { loaded = true }
    client.initialSetup()
    waitFor { loaded }
}
