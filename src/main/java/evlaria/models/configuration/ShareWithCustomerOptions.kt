/*
 * Maps stored integer codes to share-with-customer choices; fromCode turns a null or unknown code
 * into NO.
 */
package evlaria.models.configuration

import kotlin.jvm.JvmStatic

enum class ShareWithCustomerOptions(val code: Int) {
  NO(0),
  YES_DISABLED_BY_DEFAULT(1),
  YES_ENABLED_BY_DEFAULT(2);

  companion object {

    @JvmStatic
    fun fromCode(code: Int?): ShareWithCustomerOptions {
      return values().firstOrNull { it.code == code } ?: NO
    }
  }
}
