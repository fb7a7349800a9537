/*
 * Checks two things. Purchases tracked with a transaction and token reach the server for
 * validation, and a failed validation is kept and resent on the next foreground, even after a
 * restart. Currency exchange falls back from fetched to stored to bundled rates. The stub server's
 * `down` flag forces failures so each fallback path can be reached.
 */
package com.talvotix.sdk

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Server validation of purchases (pending records retried on foreground) and currency exchange. */
@RunWith(RobolectricTestRunner::class)
class PurchaseValidationAndCurrencyTest {
    /**
     * One stub server per test instance, started when the instance is built.
     */
    private val server = startServer()

    @After
    fun tearDown() = server.stop()

    @Test
    fun validationReachesServerAndFailedOneIsSentOnForeground() {
        val client = loadedClient(server)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        client.trackExternalInApp("coins_small", "0.99", "USD", "t1", "p1")
        waitFor { server.validations.size == 1 }
        // The request body carries the product, a non-subscription flag, the transaction id and
        // the purchase token.
        assertEquals("""{"product_id":"coins_small","is_subscription":false,"transaction_id":"t1","purchase_token":"p1"}""",
            server.validations[0].toString())
        server.down = true
        client.trackExternalInApp("remove_ads", "2.99", "USD", "t2", "p2")
        // The failure is seen through the SDK's log line under tag "Talvotix".
        waitFor { ShadowLog.getLogsForTag("Talvotix").any { it.msg.startsWith("Can't validate purchase remove_ads") } }
        newClient() // a restart: the pending record was persisted
        server.down = false
        // Stopping and starting the activity brings the app back to the foreground, which resends
        // the pending validation.
        activity.stop()
        activity.start()
        waitFor { server.validations.size == 2 }
        assertEquals("t2", server.validations[1]["transaction_id"].asString)
    }

    @Test
    fun exchangesWithBundledFetchedOrStoredRates() {
        server.down = true
        // The bundled rate is 0.92 EUR per USD, so 10 EUR gives 10 / 0.92, about 10.87.
        assertEquals(10 / 0.92, newClient().apply { initialSetup() }.exchangeCurrency("EUR", 10.0)!!, 1e-9) // bundled
        server.down = false
        val client = loadedClient(server)
        // The fetched rate is 0.5, so 10 EUR gives 20.0; the lower-case code is accepted.
        waitFor { client.exchangeCurrency("eur", 10.0) == 20.0 } // the server's rate, 0.5
        assertNull(client.exchangeCurrency("XYZ", 10.0))
        server.down = true
        // With the server down again, a new client uses the rate stored from the fetch above.
        assertEquals(20.0, newClient().apply { initialSetup() }.exchangeCurrency("EUR", 10.0)) // stored
        // With exchange turned off in the config, no rate is used and the result is null.
        assertNull(newClient(exchange = false).exchangeCurrency("EUR", 10.0))
    }
}
