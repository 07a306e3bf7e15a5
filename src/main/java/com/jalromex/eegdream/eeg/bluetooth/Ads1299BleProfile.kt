/*
 * Describes the Bluetooth LE profile of one EEG headset: fixed GATT UUIDs, scores for ranking
 * scanned devices and discovered characteristics, and decoding of firmware lead-off and battery
 * bytes. sortEndpoints orders endpoints by endpointPriority, and isDataEndpoint accepts only
 * endpoints scoring 1000 or 950.
 */
package com.jalromex.eegdream.eeg.bluetooth

internal object Ads1299BleProfile {
  const val DEVICE_NAME = "EEG-0830"
  const val SERVICE_UUID = "77e10000-5bd1-4f95-9e67-2f2493d0a001"
  const val DATA_CHARACTERISTIC_UUID = "77e10001-5bd1-4f95-9e67-2f2493d0a001"
  const val LEAD_OFF_CHARACTERISTIC_UUID = "77e10002-5bd1-4f95-9e67-2f2493d0a001"
  const val DIAGNOSTICS_CHARACTERISTIC_UUID = "77e10003-5bd1-4f95-9e67-2f2493d0a001"
  const val BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb"
  const val BATTERY_LEVEL_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb"

  fun expectedDataEndpoint(): TgamGattEndpoint =
    TgamGattEndpoint(
      serviceUuid = SERVICE_UUID,
      characteristicUuid = DATA_CHARACTERISTIC_UUID,
      supportsNotify = true,
      supportsIndicate = false,
    )

  /**
   * Trims before the case-insensitive comparison, so " eeg-0830 " scores 1000, "EEG-1234" scores
   * 900 and any other name scores 0.
   */
  fun devicePriority(displayName: String): Int {
    val normalizedName = displayName.trim()
    return when {
      normalizedName.equals(DEVICE_NAME, ignoreCase = true) -> 1_000
      normalizedName.startsWith("EEG-", ignoreCase = true) -> 900
      else -> 0
    }
  }

  /**
   * The data characteristic with notify scores 1000, and without notify but with indicate 950. Any
   * other characteristic under the same service scores 100, which isDataEndpoint rejects.
   */
  fun endpointPriority(endpoint: TgamGattEndpoint): Int =
    when {
      endpoint.serviceUuid.equals(SERVICE_UUID, ignoreCase = true) &&
        endpoint.characteristicUuid.equals(DATA_CHARACTERISTIC_UUID, ignoreCase = true) &&
        endpoint.supportsNotify -> 1_000
      endpoint.serviceUuid.equals(SERVICE_UUID, ignoreCase = true) &&
        endpoint.characteristicUuid.equals(DATA_CHARACTERISTIC_UUID, ignoreCase = true) &&
        endpoint.supportsIndicate -> 950
      endpoint.serviceUuid.equals(SERVICE_UUID, ignoreCase = true) -> 100
      else -> 0
    }

  /**
   * Equal scores are broken by notify support, then indicate support, then the UUID strings, so
   * the result has the same order for any input order.
   */
  fun sortEndpoints(endpoints: List<TgamGattEndpoint>): List<TgamGattEndpoint> =
    endpoints.sortedWith(
      compareByDescending<TgamGattEndpoint> { endpointPriority(it) }
        .thenByDescending { it.supportsNotify }
        .thenByDescending { it.supportsIndicate }
        .thenBy { it.serviceUuid }
        .thenBy { it.characteristicUuid },
    )

  fun isDataEndpoint(endpoint: TgamGattEndpoint): Boolean = endpointPriority(endpoint) >= 950

  /**
   * A remembered connection qualifies on its UUIDs alone, without checking notify or indicate
   * support.
   */
  fun isCompatibleConnection(connection: RememberedTgamConnection): Boolean =
    connection.serviceUuid.equals(SERVICE_UUID, ignoreCase = true) &&
      connection.characteristicUuid.equals(DATA_CHARACTERISTIC_UUID, ignoreCase = true)

  // 0 means electrodes attached, 1..3 mean lead-off; any other status keeps the previous state.
  fun leadOffFromFirmwareStatus(status: Int?, previous: Boolean?): Boolean? =
    when (status) {
      0 -> false
      1, 2, 3 -> true
      255 -> previous
      null -> previous
      else -> previous
    }

  /**
   * The first byte is read as unsigned and clamped, so 0xC8 gives 200, which becomes 100. An empty
   * array gives null.
   */
  fun batteryPercentFromFirmware(value: ByteArray): Int? =
    value.firstOrNull()?.toInt()?.and(0xFF)?.coerceIn(0, 100)
}
