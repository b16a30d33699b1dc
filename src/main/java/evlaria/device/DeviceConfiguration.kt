package evlaria.device

import com.google.gson.JsonObject

/**
 * The device settings reported to the server (e.g. the radio, GPS and background states that
 * [evlaria.util.DeviceData.getDeviceDataJson] collects), as the JSON sent in the report.
 */
class DeviceConfiguration(private val settings: JsonObject) {
    fun toJson(): JsonObject = settings.deepCopy()

    override fun toString(): String = "DeviceConfiguration($settings)"
}
