package com.talvotix.sdk.model.config

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.utils.extensions.versionName

/**
 * The application as requests report it: package, version and the name the caller gave.
 */
class Application(context: Context, generalStorage: GeneralStorage, @SerializedName("name") val name: String) {
    /**
     * Package and version are read once, when the object is built, and are serialised as "package"
     * and "version".
     */
    @SerializedName("package") val packageName: String = context.packageName
    @SerializedName("version") val version: String = context.versionName
}
