/*
 * Reads the group-inventory display settings, a priority flag plus integer title and subtitle
 * settings, from the "group_inventory_field_config" object of a configuration JSON, and falls back
 * to fixed defaults when that object is missing, null or not an object; the getters then return
 * the stored values unchanged.
 */
package evlaria.models.configuration;

import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.configuration.interfaces.GroupInventoryFieldConfig;

import org.json.JSONObject;

/**
 * Field configuration for the group-inventory display.
 */
public class GroupInventoryFieldConfigImpl implements GroupInventoryFieldConfig {
    private boolean showPriority;
    private int inventoryTitle;
    private int inventorySubtitle;

    public GroupInventoryFieldConfigImpl() {
        resetToDefaults();
    }

    public GroupInventoryFieldConfigImpl(@Nullable JSONObject json) {
        // A key that is present but holds a non-object value makes optJSONObject return null,
        // which takes the warning path below rather than the else branch.
        if (json != null && json.has("group_inventory_field_config")){
            JSONObject jsonGroupInventoryFieldConfig = json.optJSONObject("group_inventory_field_config");
            if (jsonGroupInventoryFieldConfig == null) {
                BringgLog.warn("GroupInventoryFieldConfigImpl", "failed parsing: null jsonGroupInventoryFieldConfig");
                resetToDefaults();
                return ;
            }

            showPriority = jsonGroupInventoryFieldConfig.optBoolean("show_priority", false);
            // These literal defaults repeat those in resetToDefaults; change both together, or a
            // partly filled object and a missing object will disagree.
            inventoryTitle = jsonGroupInventoryFieldConfig.optInt("inventory_title", 5);
            inventorySubtitle = jsonGroupInventoryFieldConfig.optInt("inventory_subtitle", 2);
        } else {
            resetToDefaults();
        }
    }

    @Override
    public boolean isGroupInventoryShowPriority(){ return showPriority; }

    @Override
    public int getGroupInventoryTitle() { return inventoryTitle; }

    @Override
    public int getGroupInventorySubtitle() { return inventorySubtitle; }

    public final void resetToDefaults() {
        showPriority = false;
        inventoryTitle = 5;
        inventorySubtitle = 2;
    }
}
