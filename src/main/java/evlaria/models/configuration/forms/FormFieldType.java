package evlaria.models.configuration.forms;

import androidx.annotation.NonNull;

/**
 * The kind of value a form field holds.
 */
public enum FormFieldType {
    TEXT(0),
    NUMBER(1),
    EMAIL(2),
    PHONE(3),
    DATE(4);

    private final int id;

    FormFieldType(int id) {
        this.id = id;
    }

    /**
     * Unknown ids fall back to TEXT.
     */
    @NonNull
    public static FormFieldType getById(int type) {
        for (FormFieldType value : values()) {
            if (value.id == type) {
                return value;
            }
        }
        return TEXT;
    }

    public int getId() {
        return id;
    }
}
