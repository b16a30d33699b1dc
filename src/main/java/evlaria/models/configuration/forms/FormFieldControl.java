/*
 * Lists the kinds of form field control, each with a stable integer id and a flag for whether its
 * value belongs in the data report. LABEL and LOGO are the only controls that are left out.
 */
package evlaria.models.configuration.forms;

import androidx.annotation.NonNull;

public enum FormFieldControl {
    INPUT(0, true),
    CHECKBOX(1, true),
    SWITCH(2, true),
    RADIO(3, true),
    DROPDOWN(4, true),
    DRAW_SURFACE(5, true),
    PHOTO(6, true),
    LABEL(7, false),
    LOGO(8, false);

    private final int id;
    /**
     * False only for LABEL and LOGO, the two controls declared without report data.
     */
    private final boolean shouldBeIncludedInDataReport;

    FormFieldControl(int id, boolean shouldBeIncludedInDataReport) {
        this.id = id;
        this.shouldBeIncludedInDataReport = shouldBeIncludedInDataReport;
    }

    @NonNull
    public static FormFieldControl getById(int type) {
        for (FormFieldControl value : values()) {
            if (value.id == type) {
                return value;
            }
        }
        return INPUT;
    }

    public boolean shouldBeIncludedInDataReport() {
        return shouldBeIncludedInDataReport;
    }

    public int getId() {
        return id;
    }
}
