package evlaria.models.configuration

import evlaria.util.annotations.Mockable

import org.json.JSONObject

/**
 * Represents RapidSOS configuration of the SDK
 */
@Mockable
open class RapidSosConfig @JvmOverloads constructor(
  val isEnabled: Boolean = false,
  data: JSONObject = JSONObject()
) {

  /**
   * Phone number from the RapidSOS configuration
   */
  val phoneNumber: String = data.optString("phone")

  /**
   * Duration of the long press on the SOS button, in seconds
   */
  val sosButtonPressDurationSeconds: Double = data.optDouble("sos_button_long_press_duration", 5.0)

  /**
   * A null json, or one without data, gives a disabled config with an empty phone number and a
   * 5-second press.
   */
  constructor(json: JSONObject?) : this(
    json?.optBoolean("enabled") ?: false,
    json?.optJSONObject("data") ?: JSONObject()
  )
}
