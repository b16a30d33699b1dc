/*
 * Holds the sidebar options that Gson reads into one section, with an empty list as the default.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

data class SidebarSection(@SerializedName("options") val options: List<SidebarOption> = emptyList())
