package com.talvotix.sdk

/**
 * Made by the SDK's caller. defaultConfig and defaultCurrencyFile name files in the app's assets;
 * without a userId the SDK makes and keeps its own client id.
 */
data class TalvotixConfig(
    val applicationName: String,
    val userId: String? = null,
    val enableCurrencyExchange: Boolean = false,
    val defaultConfig: String = "talvotix_default_config.json",
    val defaultCurrencyFile: String = "talvotix_default_currency.json"
)
