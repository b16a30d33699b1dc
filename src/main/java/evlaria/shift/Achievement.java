/*
 * Holds one achievement: an id, a name, and daily, weekly and monthly AchievementScope values. The
 * JSON constructor reads id and name and takes the data object, using an empty one when it is
 * absent. It then builds each scope from its own key, so a missing part yields zeros rather than a
 * null scope. equals and hashCode compare all five fields, and toString renders them in a
 * JSON-like form.
 */
package evlaria.shift;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class Achievement {

    public final long id;
    public String name;
    public AchievementScope daily;
    public AchievementScope weekly;
    public AchievementScope monthly;

    public Achievement(@NonNull JSONObject jsonObject) {
        // optLong and optString give 0 and an empty string when id or name is absent.
        this(jsonObject.optLong("id"),
                jsonObject.optString("name"),
                jsonObject.optJSONObject("data") != null ?
                        jsonObject.optJSONObject("data")
                        : new JSONObject());
    }

    public Achievement(long id, String name, JSONObject data) {
        this(id, name,
                new AchievementScope(scopeObject(data, "daily")),
                new AchievementScope(scopeObject(data, "weekly")),
                new AchievementScope(scopeObject(data, "monthly")));
    }

    public Achievement(long id, String name, AchievementScope daily, AchievementScope weekly, AchievementScope monthly) {
        this.id = id;
        this.name = name;
        this.daily = daily;
        this.weekly = weekly;
        this.monthly = monthly;
    }

    // A missing scope is read as an empty one
    private static JSONObject scopeObject(JSONObject data, String key) {
        JSONObject scope = data.optJSONObject(key);
        return scope != null ? scope : new JSONObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Achievement that = (Achievement) o;

        if (id != that.id) return false;
        // A null field equals only null, which matches hashCode using 0 for null fields.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (daily != null ? !daily.equals(that.daily) : that.daily != null) return false;
        if (weekly != null ? !weekly.equals(that.weekly) : that.weekly != null) return false;
        if (monthly != null ? !monthly.equals(that.monthly) : that.monthly != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves. Each later field is then
        // mixed in with a multiplier of 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (daily != null ? daily.hashCode() : 0);
        result = 31 * result + (weekly != null ? weekly.hashCode() : 0);
        result = 31 * result + (monthly != null ? monthly.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The name is quoted, and the scopes print in the order daily, monthly, weekly.
        return "{id: " + id
                + ",name: " + "\"" + name + "\""
                + ",daily: " + daily.toString()
                + ",monthly: " + monthly.toString()
                + ",weekly: " + weekly.toString()
                + "}";
    }
}
