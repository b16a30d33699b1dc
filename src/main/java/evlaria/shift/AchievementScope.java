/*
 * Holds one period's figures for an achievement: a value, a merchant rank and a team rank. They
 * are read from the keys value, merchant_rank and team_rank, with 0 for any missing or non-numeric
 * key. equals and hashCode cover all three ints.
 */
package evlaria.shift;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AchievementScope {
    public int value;
    public int merchantRank;
    public int teamRank;

    public AchievementScope(@NonNull JSONObject scopeJsonObject) {
        this(scopeJsonObject.optInt("value"),
                scopeJsonObject.optInt("merchant_rank"),
                scopeJsonObject.optInt("team_rank"));
    }

    public AchievementScope(int value, int merchantRank, int teamRank) {
        this.value = value;
        this.merchantRank = merchantRank;
        this.teamRank = teamRank;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AchievementScope that = (AchievementScope) o;

        if (value != that.value) return false;
        if (merchantRank != that.merchantRank) return false;
        if (teamRank != that.teamRank) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: (1,2,3) hashes to (1*31+2)*31+3 = 1026.
        int result = value;
        result = 31 * result + merchantRank;
        result = 31 * result + teamRank;
        return result;
    }

    @Override
    public String toString() {
        // The ranks print quoted and the value unquoted.
        return "{value: " + value +
                ",merchant_rank: " + "\"" + merchantRank + "\"" +
                ",team_rank: " + "\"" + teamRank + "\"" +
                "}";
    }
}
