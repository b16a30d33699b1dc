/*
 * Splits a server response into the current Shift and an optional list of Achievements. A null
 * response, or a missing shift object, yields an empty Shift, so shift is not null after
 * construction. achievements stays null when the array is missing or empty.
 */
package evlaria.shift;

import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiftResult {
    public List<Achievement> achievements;
    public Shift shift;
    
    public ShiftResult(@Nullable final JSONObject result) {
        if (result == null) {
            setShiftAndAchievements(new Shift(), null);
            return;
        }
        
        // Both keys are read as optional, so a response that lacks either one still constructs.
        final List<Achievement> parsedAchievements = parseAchievements(result.optJSONArray("achievements"));
        final Shift parsedShift = parseShift(result.optJSONObject("shift"));
        BringgLog.debug("ShiftResult", "shift: " + parsedShift.toString());
        setShiftAndAchievements(parsedShift, parsedAchievements);
    }
    
    public final Shift parseShift(final JSONObject shiftJson) {
        if (shiftJson == null) {
            return new Shift();
        }
    
        return new Shift(shiftJson);
    }
    
    public final List<Achievement> parseAchievements(final JSONArray achievementsJsonArr) {
        List<Achievement> result = null;
        
        // Null, not an empty list, stands for no achievements, both for a missing array and for
        // one of length 0.
        if (achievementsJsonArr != null && achievementsJsonArr.length() > 0) {
            result = new ArrayList<>();
            
            for (int i = 0; i < achievementsJsonArr.length(); i++) {
                result.add(new Achievement(achievementsJsonArr.optJSONObject(i)));
            }
        }
        
        return result;
    }
    

    public final void setShiftAndAchievements(final Shift shift, final List<Achievement> achievements) {
        this.shift = shift;
        this.achievements = achievements;
    }
}
