package com.talvotix.sdk.analytics.events

/**
 * Marker of the analytics events AnalyticsTracker queues and sends (serialised with Gson).
 */
interface EventModel
