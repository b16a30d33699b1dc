/*
 * Turns the vehicle selection rule and the role selection rule read by Gson into boolean flags for
 * pre-shift assignment. Both rules default to DISABLED.
 */
package evlaria.models.configuration

import androidx.annotation.VisibleForTesting

import com.google.gson.annotations.SerializedName

import evlaria.models.PreShiftAssignmentRule
import evlaria.util.annotations.Mockable

@Mockable
data class PreShiftAssignmentsConfig(
  @VisibleForTesting
  @SerializedName("should_select_vehicle")
  val shouldSelectVehicle: PreShiftAssignmentRule = PreShiftAssignmentRule.DISABLED,
  @VisibleForTesting
  @SerializedName("should_select_role")
  val shouldSelectRole: PreShiftAssignmentRule = PreShiftAssignmentRule.DISABLED,
) {

  /**
   * True when either rule is anything other than DISABLED; for example, vehicle MANDATORY and role
   * DISABLED gives true.
   */
  val isEnabled: Boolean
    get() = isVehicleSelectionEnabled || isRoleSelectionEnabled

  /**
   * Any value other than DISABLED counts as enabled, so a MANDATORY rule is both enabled and
   * mandatory.
   */
  val isVehicleSelectionEnabled: Boolean
    get() = shouldSelectVehicle != PreShiftAssignmentRule.DISABLED

  val isVehicleSelectionMandatory: Boolean
    get() = shouldSelectVehicle == PreShiftAssignmentRule.MANDATORY

  val isRoleSelectionEnabled: Boolean
    get() = shouldSelectRole != PreShiftAssignmentRule.DISABLED

  val isRoleSelectionMandatory: Boolean
    get() = shouldSelectRole == PreShiftAssignmentRule.MANDATORY

  val hasMandatoryAssignments: Boolean
    get() = isVehicleSelectionMandatory || isRoleSelectionMandatory
}
