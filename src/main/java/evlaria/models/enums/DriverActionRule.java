/*
 * Maps integer ids to shift-related driver rules, each carrying an API path template in which {id}
 * is filled in on request.
 */
package evlaria.models.enums;

import androidx.annotation.NonNull;

public enum DriverActionRule {
    UNKNOWN(-1, ""),
    BEFORE_START_SHIFT(0, "/shifts/{id}"),
    BEFORE_END_SHIFT(1, "/shifts/{id}");


    private final int id;
    private final String apiPath;

    DriverActionRule(int id, @NonNull String apiPath) {
        this.id = id;
        this.apiPath = apiPath;
    }

    @NonNull
    public static DriverActionRule getById(int type) {
        for (DriverActionRule actionRule : values()) {
            if (actionRule.id == type) {
                return actionRule;
            }
        }
        // An unknown id maps to UNKNOWN, whose empty path stays empty in getApiPath.
        return UNKNOWN;
    }

    public int getId() {
        return id;
    }

    public String getApiPath(long driverId) {
        // An id of 0 drops the whole "/{id}" segment, giving "/shifts". An id of 42 gives
        // "/shifts/42".
        if(driverId == 0){
            return apiPath.replace("/{id}", "");
        }
        return apiPath.replace("{id}", String.valueOf(driverId));
    }
}
