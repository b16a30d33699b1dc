/*
 * Describes a merchant offered for login, with its region and an optional OIDC configuration.
 * @Parcelize generates the Parcelable code, so instances can be passed through Android bundles.
 */
package evlaria.account

import android.os.Parcelable

import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class LoginMerchant(
  val id: Long,
  val uuid: String,
  val name: String,
  val region: String,
  val oidcConfig: OpenIdConnectLoginConfig?
) : Parcelable
