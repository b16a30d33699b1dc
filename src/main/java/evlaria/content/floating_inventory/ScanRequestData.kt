package evlaria.content.floating_inventory

import com.google.gson.JsonObject

import evlaria.models.scan.ScanData

data class ScanRequestData(val scanData: ScanData) {
	/**
	 * With scanString "A1", isManual false and actionId 0, this gives only serial_number,
	 * manual_scan and type.
	 */
	fun toJson(): JsonObject {
		val json = JsonObject()
		json.addProperty("serial_number", scanData.scanString)
		json.addProperty("manual_scan", scanData.isManual)
		json.addProperty("type", "SerialScan")

		// the action ID is only sent when one is set
		if (scanData.actionId != 0L) {
			json.addProperty("action_id", scanData.actionId)
		}
		return json
	}
}
