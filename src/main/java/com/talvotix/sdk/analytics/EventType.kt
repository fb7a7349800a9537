package com.talvotix.sdk.analytics

/**
 * The kind of an analytics event; `key` is what the server receives as the event's "type".
 */
enum class EventType(val key: String) {
    /**
     * Queued events keep the key as a string, so changing a key leaves events already persisted
     * under the old one.
     */
    IMPRESSION("impression"),
    CLICK("click"),
    ADS_CLICK("ads_click"),
    IMPRESSION_FAIL("impression_fail"),
    TRIAL_ACTIVATION("trial_activation"),
    PAID_SUBSCRIPTION_ACTIVATION("paid_subscription_activation"),
    IN_APP("in_app"),
    APPLOVIN_ADS_IMPRESSION("applovin_ads_impression"),
    IRON_SOURCE_ADS_IMPRESSION("iron_source_ads_impression"),
    TRANSACTION("transaction"),
    CUSTOM_SESSION_EVENT("custom_session_event"),
    APP_INSTALL("app_install"),
    FIREBASE_MAPPING("firebase_mapping"),
    MAILING_STATUS_MAPPING("mailing_status_mapping")
}

/**
 * Showing a campaign shows all its nested campaigns, so an impression is reported for each of them
 * too; a click or purchase concerns one product only.
 */
val EventType.shouldTrackChildCampaigns: Boolean
    get() = this == EventType.IMPRESSION
