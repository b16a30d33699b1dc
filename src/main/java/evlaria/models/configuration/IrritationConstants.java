package evlaria.models.configuration;

/**
 * Irritation levels for various actions.
 */
public class IrritationConstants {
    /**
     * Levels rise from 0 to 2. The default aliases the lowest, NORMAL.
     */
    public static final int IRRITATION_LEVEL_NORMAL = 0;

    public static final int IRRITATION_LEVEL_RECURRING = 1;

    public static final int IRRITATION_LEVEL_CONSTANT = 2;

    /**
     * default irritation level.
     */
    public static final int IRRITATION_LEVEL_DEFAULT = IRRITATION_LEVEL_NORMAL;

}
