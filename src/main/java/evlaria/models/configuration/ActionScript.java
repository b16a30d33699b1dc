/*
 * Holds one script record (a numeric id, a name, a version and the script text) in final fields
 * that the constructor sets once; the three strings are annotated non-null.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

public class ActionScript {
    private final long scriptId;
    @NonNull
    private final String scriptName;
    @NonNull
    private final String scriptVersion;
    @NonNull
    private final String script;

    public ActionScript(long scriptId, @NonNull String scriptName,
                                 @NonNull String scriptVersion,
                                 @NonNull String script){
        this.scriptId = scriptId;
        this.scriptName = scriptName;
        this.scriptVersion = scriptVersion;
        this.script = script;
    }
}
