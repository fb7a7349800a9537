package com.talvotix.sdk.analytics.model

/**
 * The game's current level state, set by Talvotix.setGameMode/-MaxLevel/-Level; every event copies
 * it when it is built.
 */
data class LevelStateInfo(
    var mode: String? = null,
    var maxLevel: Int? = null,
    var level: Int? = null
)
