/*
 * Parses the inventory display settings from the "inventory_field_config" object of a
 * configuration JSON and records in the final enabled flag whether that object was usable at all.
 * Each branch of the JSON constructor assigns enabled exactly once. Every other field comes either
 * from the JSON or, through resetToDefaults, from the shared DEFAULT_ constants, so both paths
 * give the same values for absent keys.
 */
package evlaria.models.configuration;

import evlaria.logging.BringgLog;
import evlaria.models.configuration.interfaces.InventoryFieldConfig;

import org.json.JSONObject;

/**
 * Field configuration for the inventory display.
 */
public class InventoryFieldConfigImpl implements InventoryFieldConfig {

    private final boolean enabled;

    private boolean showPriority;
    private int inventoryTitle;
    private int inventorySubtitle;
    private boolean showDimensions;
    private boolean showWeight;

    public InventoryFieldConfigImpl() {
        enabled = false;
        resetToDefaults();
    }

    public InventoryFieldConfigImpl(JSONObject json) {
        if (json != null && json.has("inventory_field_config")){
            JSONObject jsonInventoryFieldConfig = json.optJSONObject("inventory_field_config");
            // An empty object counts as disabled, the same as a missing one; a non-empty object is
            // enabled even if it holds none of the known keys, e.g. {"x":1} gives enabled true
            // with all defaults.
            if (jsonInventoryFieldConfig == null || jsonInventoryFieldConfig.length() == 0) {
                BringgLog.warn("InventoryFieldConfigImpl", "failed parsing: null jsonGroupInventoryFieldConfig");
                enabled = false;
                resetToDefaults();
                return ;
            }

            enabled = true; //if exists and not empty then is enabled
            // Each key falls back to its own constant, so a partial object mixes values:
            // {"show_weight":false} gives title 1, subtitle 2, no priority, no dimensions and
            // weight hidden.
            showPriority = jsonInventoryFieldConfig.optBoolean("show_priority",
                                                                    DEFAULT_INVENTORY_SHOW_PRIORITY);
            inventoryTitle = jsonInventoryFieldConfig.optInt("inventory_title",
                                                                  DEFAULT_INVENTORY_TITLE);
            inventorySubtitle = jsonInventoryFieldConfig.optInt("inventory_subtitle",
                                                                     DEFAULT_INVENTORY_SUBTITLE);
            showDimensions = jsonInventoryFieldConfig.optBoolean("show_dimensions", DEFAULT_INVENTORY_SHOW_DIMENSIONS);
            showWeight = jsonInventoryFieldConfig.optBoolean("show_weight", DEFAULT_INVENTORY_SHOW_WEIGHT);
        } else {
            enabled = false;
            resetToDefaults();
        }
    }

    @Override
    public boolean isInventoryShowPriority(){ return showPriority; }

    @Override
    public int getInventoryTitle() { return inventoryTitle; }

    @Override
    public int getInventorySubtitle() { return inventorySubtitle; }

    @Override
    public boolean isInventoryShowDimensions() { return showDimensions; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public boolean shouldShowWeight() {
        return showWeight;
    }

    /**
     * Resets only the display values, not enabled, which is final and set by the constructors.
     */
    public final void resetToDefaults() {
        showPriority = DEFAULT_INVENTORY_SHOW_PRIORITY;
        inventoryTitle = DEFAULT_INVENTORY_TITLE;
        inventorySubtitle = DEFAULT_INVENTORY_SUBTITLE;
        showDimensions = DEFAULT_INVENTORY_SHOW_DIMENSIONS;
        showWeight = DEFAULT_INVENTORY_SHOW_WEIGHT;
    }

    public static final boolean DEFAULT_INVENTORY_SHOW_PRIORITY = false;
    public static final int DEFAULT_INVENTORY_TITLE = 1;
    public static final int DEFAULT_INVENTORY_SUBTITLE = 2;
    public static final boolean DEFAULT_INVENTORY_SHOW_DIMENSIONS = false;
    public static final boolean DEFAULT_INVENTORY_SHOW_WEIGHT = true;

}
