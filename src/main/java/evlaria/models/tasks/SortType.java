/*
 * Maps stored integer ids to list sort modes, with NONE as the default.
 */
package evlaria.models.tasks;

public enum SortType {
    NONE(0),
    PRIORITY(1),
    TIME(2),
    DISTANCE(3);

    public static final SortType DEFAULT_SORT_TYPE = NONE;
    private final int id;

    SortType(int id) {
        this.id = id;
    }

    public static SortType getById(int id) {
        // An unknown id falls back to NONE. For example, getById(7) returns NONE.
        for (SortType SortType : values()) {
            if (SortType.id == id) {
                return SortType;
            }
        }
        return DEFAULT_SORT_TYPE;
    }

    public int getId(){
        return id;
    }
}
