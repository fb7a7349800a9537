package com.talvotix.sdk.currency

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.loadStringFromFile
import com.talvotix.sdk.network.NetworkClient
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.OkHttpClient

/** Exchange rates against [base]: one unit of base is worth `rates[code]` of that currency. */
data class CurrencyRates(
    @SerializedName("base") val base: String?,
    @SerializedName("rates") val rates: Map<String, Double>?
)

/**
 * Converts amounts to the base currency with the newest rates it has: the bundled file, then the
 * stored rates, then, when exchange is enabled, the ones fetched from `currency/rates` (then stored).
 */
internal class CurrencyRatesController(
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val generalStorage: GeneralStorage,
    private val enableExchange: Boolean,
    private val defaultCurrencyFile: String
) {

    @Volatile
    private var rates: CurrencyRates? = null

    fun init() {
        // Order sets priority: each source that parses replaces the one before, so stored rates
        // beat bundled and fetched rates beat both. A source without base or rates leaves the
        // earlier ones in place.
        context.assets.loadStringFromFile(defaultCurrencyFile)?.let { apply(it) }
        generalStorage.currencyRates?.let { apply(it) }
        // Until a fetch succeeds, exchange uses the bundled or stored rates; without any it
        // returns null.
        if (enableExchange) fetch()
    }

    /** [value] in [currency] converted to the base currency; null for a currency without a rate. */
    fun exchange(currency: String, value: Double): Double? {
        val current = rates ?: return null
        if (currency.equals(current.base, ignoreCase = true)) return value
        // Rate keys are looked up uppercase, while the base is compared ignoring case.
        val rate = current.rates?.get(currency.uppercase()) ?: return null
        // E.g. base USD and EUR 0.9: 9 EUR -> 9 / 0.9 = 10 USD. A rate of zero or below gives null
        // instead of a division.
        return if (rate > 0) value / rate else null
    }

    private fun apply(json: String): Boolean {
        val parsed = JsonFacade.fromJson(json, CurrencyRates::class.java)
        // Incomplete rates never replace good ones, and false keeps a bad fetch out of storage.
        if (parsed?.base == null || parsed.rates.isNullOrEmpty()) return false
        rates = parsed
        return true
    }

    private fun fetch() {
        NetworkClient(httpClient, generalStorage).get("currency/rates")
            .subscribeBy(
                onSuccess = { json ->
                    if (apply(json)) generalStorage.currencyRates = json
                    else Logger.logError("Bad currency rates: $json")
                },
                onError = { Logger.logError("Can't fetch currency rates.", it) }
            )
    }
}
