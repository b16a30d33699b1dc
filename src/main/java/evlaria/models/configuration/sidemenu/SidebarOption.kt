/*
 * Describes one side menu entry read by Gson: a type picked by its serialized name, an optional
 * badge icon URL and optional url and title data. If the JSON type matches no constant, Gson
 * leaves type null, and isValid then marks the entry as unusable.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

data class SidebarOption(@SerializedName("type") val type: Type? = null,
                         @SerializedName("badge_icon_url") val icon: String? = null,
                         @SerializedName("data") val data: Data? = null){

    /**
     * Only the type is checked, so an entry with a null icon or null data still counts as valid.
     */
    val isValid: Boolean
        get() = this.type != null

    enum class Type {
        @SerializedName("about") ABOUT,
        @SerializedName("achievements") ACHIEVEMENTS,
        @SerializedName("add_task") ADD_TASK,
        @SerializedName("call_dispatch") CALL_DISPATCH,
        @SerializedName("current_tasks") CURRENT_TASKS,
        @SerializedName("delivery_blocks") DELIVERY_BLOCKS,
        @SerializedName("deposits") DEPOSITS,
        @SerializedName("feedback") FEEDBACK,
        @SerializedName("floating_inventory") FLOATING_INVENTORY,
        @SerializedName("future_tasks") FUTURE_TASKS,
        @SerializedName("history") HISTORY,
        @SerializedName("logout") LOGOUT,
        @SerializedName("map") MAP,
        @SerializedName("messages") MESSAGES,
        @SerializedName("open_web_page") OPEN_WEB_PAGE,
        @SerializedName("options") OPTIONS,
        @SerializedName("payments") PAYMENTS,
        @SerializedName("route_optimization") ROUTE_OPTIMIZATION,
        @SerializedName("scan") SCAN,
        @SerializedName("select_route") SELECT_ROUTE,
        /**
         * The debug entries have no serialized name, so Gson can only match them by their constant
         * names.
         */
        DEBUG_HOME_MAP,
        DEBUG_SERVER_MENU,
        DEBUG_ANALYZE_MENU,
        DEBUG_PREFERENCES_MENU
    }


    data class Data(@SerializedName("url") val url: String = "",
                    @SerializedName("title") val title: String = "")
}
