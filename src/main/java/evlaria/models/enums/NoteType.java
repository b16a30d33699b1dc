/*
 * Maps note type names to enum constants, matching names case-insensitively, and marks which types
 * hold images.
 */
package evlaria.models.enums;

public enum NoteType {
    TEXT("TaskNote"),
    PHOTO("TaskPhoto"),
    SIGNATURE("Signature"),
    FORMATTED("FormattedTaskNote"),
    FORM("Form"),
    HTML("HtmlTaskNote");

    private final String typeName;

    NoteType(String s) {
        this.typeName = s;
    }

    /**
     * Returns null when nothing matches, including for a null argument, because
     * equalsIgnoreCase(null) is false.
     */
    public static NoteType getByName(String type) {
        for (NoteType status : values()) {
            if (status.typeName.equalsIgnoreCase(type)) {
                return status;
            }
        }
        return null;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * PHOTO and SIGNATURE are the only image types.
     */
    public boolean isImage() {
        return this == PHOTO || this == SIGNATURE;
    }
}
