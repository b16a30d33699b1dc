package evlaria.models.configuration.interfaces;

/**
 * Which inventory fields the inventory display shows: the title and subtitle are field codes.
 */
public interface InventoryFieldConfig {
    boolean isInventoryShowPriority();

    int getInventoryTitle();

    int getInventorySubtitle();

    boolean isInventoryShowDimensions();

    /**
     * True when the configuration holds a non-empty inventory field section.
     */
    boolean isEnabled();

    boolean shouldShowWeight();
}
