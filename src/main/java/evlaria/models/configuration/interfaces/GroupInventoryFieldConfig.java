package evlaria.models.configuration.interfaces;

/**
 * Which inventory fields the grouped inventory display shows: the title and subtitle are field
 * codes.
 */
public interface GroupInventoryFieldConfig {
    boolean isGroupInventoryShowPriority();

    int getGroupInventoryTitle();

    int getGroupInventorySubtitle();
}
