package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import java.io.File

/**
 * Keeps the last remote context as JSON in the app's private files, so a cold start applies it
 * before any network call.
 */
internal class CampaignsStorage(context: Context) {

    /**
     * The app's private files dir, so the context is kept across restarts and removed with the
     * app's data.
     */
    private val file = File(context.filesDir, FILE_NAME)

    @Synchronized
    fun saveObject(context: CampaignsContext) {
        try {
            // The JSON is written to a side file and then renamed over the stored one, so a write
            // that fails partway leaves the previous context readable.
            val tmp = File(file.parentFile, "$FILE_NAME.tmp")
            tmp.writeText(JsonFacade.toJson(context))
            // When the rename fails, the content is copied into the stored file and the side file
            // is removed.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Exception) {
            // Failures are only logged; callers go on with the context in memory.
            Logger.logError("Can't save campaigns context.", e)
        }
    }

    /** Null when nothing is stored or the stored file can't be read. */
    @Synchronized
    fun loadCampaignsContext(): CampaignsContext? {
        // No file means nothing was saved or reset() ran; that is not logged as an error.
        if (!file.exists()) return null
        return try {
            JsonFacade.fromJson(file.readText(), CampaignsContext::class.java)
        } catch (e: Exception) {
            Logger.logError("Can't load campaigns context.", e)
            null
        }
    }

    @Synchronized
    fun reset() {
        file.delete()
    }

    private companion object {
        const val FILE_NAME = "talvotix_campaigns_context.json"
    }
}
