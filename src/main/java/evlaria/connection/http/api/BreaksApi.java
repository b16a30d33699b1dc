/*
 * Declares fetching breaks and reporting a break's start or end with its position, time and type.
 */
package evlaria.connection.http.api;

import androidx.annotation.Nullable;

import evlaria.models.Break;

import java.util.List;

public interface BreaksApi {

    @Nullable
    List<Break> getBreaks();

    void startBreak(long id, double latitude, double longitude, long time, int type);

    void endBreak(long id, double latitude, double longitude, long time, int type);

}
