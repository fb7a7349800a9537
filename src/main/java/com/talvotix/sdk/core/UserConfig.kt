package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.model.config.User
import com.talvotix.sdk.utils.extensions.countryCode
import com.talvotix.sdk.utils.extensions.languageWithRegion

/**
 * Who asks and from where: reported with the token and config requests. The default campaign
 * types that were served are kept, so the next config request reports them.
 */
class UserConfig(
    private val context: Context,
    private val generalStorage: GeneralStorage,
    val application: Application,
    val user: User,
    var turnOffGeoIP: Boolean
) {
    val usedDefaultCampaignTypes: Set<String>
        get() = generalStorage.usedDefaultCampaignTypes

    /**
     * Read from the context on each access, so it follows locale changes.
     */
    val countryCode: String?
        get() = context.countryCode

    val language: String?
        get() = context.languageWithRegion

    fun addUsedDefaultCampaignType(rawValue: String) {
        // A new set is built and stored, because a set returned by SharedPreferences must not be
        // changed in place. Adding an existing type changes nothing.
        generalStorage.usedDefaultCampaignTypes = generalStorage.usedDefaultCampaignTypes + rawValue
    }
}
