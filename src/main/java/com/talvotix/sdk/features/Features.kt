package com.talvotix.sdk.features

/** The features of the config, as the SDK's caller reads them through `Talvotix.features`. */
interface Features {
    /**
     * The settings of feature [name] (e.g. `{"value": true}`; a bare value comes as `"value"`),
     * or null when the config has no such feature for this user.
     */
    fun getFeature(name: String): Map<String, Any?>?
}
