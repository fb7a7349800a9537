package com.talvotix.sdk.utils

import com.talvotix.sdk.core.GeneralStorage
import java.util.UUID

/**
 * The client id is made once per install and kept in the general storage.
 */
internal class ClientIdProvider(private val generalStorage: GeneralStorage) {

    fun getClientId(): String {
        // The first call generates and stores the id. Later calls return the stored one.
        return generalStorage.clientId ?: UUID.randomUUID().toString().also {
            generalStorage.clientId = it
        }
    }
}
