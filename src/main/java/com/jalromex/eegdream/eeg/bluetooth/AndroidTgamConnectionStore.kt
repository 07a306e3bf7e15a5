/*
 * Persists the remembered TGAM connection in private SharedPreferences and rebuilds it on load.
 * save writes every field in one apply call. load returns null unless the device id, service UUID
 * and characteristic UUID are all present and non-blank, and it fills in defaults for the optional
 * fields.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.content.Context
import android.content.SharedPreferences

class AndroidTgamConnectionStore(context: Context) : TgamConnectionStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * A value stored as blank counts as absent, so a device id of "  " makes load return null even
     * when both UUIDs are set.
     */
    override fun load(): RememberedTgamConnection? {
        val runtimeDeviceId = preferences.getString(KEY_DEVICE_ID, null)
            ?.takeIf { it.isNotBlank() } ?: return null
        val serviceUuid = preferences.getString(KEY_SERVICE_UUID, null)
            ?.takeIf { it.isNotBlank() } ?: return null
        val characteristicUuid = preferences.getString(KEY_CHARACTERISTIC_UUID, null)
            ?.takeIf { it.isNotBlank() } ?: return null
        // The display name falls back to the ADS1299 profile name, and when these flags were never
        // saved, notify defaults to true and indicate to false.
        return RememberedTgamConnection(
            runtimeDeviceId = runtimeDeviceId,
            displayName = preferences.getString(KEY_DISPLAY_NAME, null)
                ?.takeIf { it.isNotBlank() } ?: Ads1299BleProfile.DEVICE_NAME,
            serviceUuid = serviceUuid,
            characteristicUuid = characteristicUuid,
            supportsNotify = preferences.getBoolean(KEY_SUPPORTS_NOTIFY, true),
            supportsIndicate = preferences.getBoolean(KEY_SUPPORTS_INDICATE, false),
        )
    }

    override fun save(connection: RememberedTgamConnection) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // load right after save sees the new connection.
        preferences.edit()
            .putString(KEY_DEVICE_ID, connection.runtimeDeviceId)
            .putString(KEY_DISPLAY_NAME, connection.displayName)
            .putString(KEY_SERVICE_UUID, connection.serviceUuid)
            .putString(KEY_CHARACTERISTIC_UUID, connection.characteristicUuid)
            .putBoolean(KEY_SUPPORTS_NOTIFY, connection.supportsNotify)
            .putBoolean(KEY_SUPPORTS_INDICATE, connection.supportsIndicate)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "verified_ads1299_connection"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_SERVICE_UUID = "service_uuid"
        const val KEY_CHARACTERISTIC_UUID = "characteristic_uuid"
        const val KEY_SUPPORTS_NOTIFY = "supports_notify"
        const val KEY_SUPPORTS_INDICATE = "supports_indicate"
    }
}
