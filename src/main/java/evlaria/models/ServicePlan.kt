package evlaria.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

/**
 * Both ids are nullable, so a plan may have no task configuration and no tag.
 */
@Mockable
@Parcelize
data class ServicePlan(
    // Service Plan id, used to identify it on the server
    @SerializedName("id")
    val id: Long,
    // Service Plan name
    @SerializedName("name")
    val name: String,
    // Task configuration currently used by this SP
    @SerializedName("task_configuration_id")
    val taskConfigurationId: Long?,
    // Tag assigned to this SP
    @SerializedName("tag_id")
    val tagId: Long?
) : Parcelable
