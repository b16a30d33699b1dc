package evlaria.models.configuration

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Description of field to be displayed instead of predetermined values.
 * @param value the value to be displayed.
 * @param titleLocalizationKey the key that is used when looking up the field name.
 * @param titleLocalizationDefaultValue the name of this field to be displayed if such key is not found.
 */
@Parcelize
data class DynamicAcceptGenericField(
    val value: String,
    val titleLocalizationKey: String,
    val titleLocalizationDefaultValue: String,
) : Parcelable {

    companion object {
        /**
         * Any absent key becomes an empty string, because optString defaults to "".
         */
        fun fromJson(json: JSONObject) =
            DynamicAcceptGenericField(
                json.optString("value"),
                json.optString("title_localization_key"),
                json.optString("title_localization_default_value")
            )
    }

}
