package com.raltalor.purple.android.device

import java.util.UUID
import persistence.PersistentDataService

/**
 * The device id: a random id made on first use and kept.
 */
class DeviceIdManager(private val persistentDataService: PersistentDataService) {
    /**
     * Once an id is stored, every later call returns it unchanged; only a missing id is replaced
     * by a new one.
     */
    fun getDeviceId(): String =
        persistentDataService.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { persistentDataService.putString(KEY, it) }

    private companion object {
        const val KEY = "PREF_DEVICE_ID"
    }
}
