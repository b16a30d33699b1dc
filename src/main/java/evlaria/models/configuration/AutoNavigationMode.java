/*
 * Lists navigation behaviours on task start, each with a stable integer id used for lookup.
 */
package evlaria.models.configuration;

public enum AutoNavigationMode {
    DISABLED(0),
    START_NAVIGATE_ON_START_TASK(1),
    ASK_NAVIGATE_ON_START_TASK(2);

    private final int id;

    private AutoNavigationMode(int id) {
        this.id = id;
    }

    public static AutoNavigationMode getById(int id) {
        AutoNavigationMode [] modes = values();
        for (int i=0;i<modes.length;++i)
            if (modes[i].id == id)
                return modes[i];
        // An unknown id, such as 5, falls back to DISABLED instead of failing.
        return DISABLED;
    }

    public int getId () {
        return id;
    }
}
