/*
 * Conversation kinds, looked up by name ignoring case: "team" gives TEAM, and any unmatched name
 * gives UNKNOWN.
 */
package evlaria.chat.enums;

import androidx.annotation.NonNull;

public enum ConversationType {

  UNKNOWN,

  TASK,

  DRIVER_AND_TEAM_DISPATCHERS,

  USER,

  GROUP,

  TEAM;

  public static ConversationType getByName(@NonNull
                                           final String name)
  {
    for (final ConversationType t : values()) {
      if (t.name().equalsIgnoreCase(name)) {
        return t;
      }
    }

    return UNKNOWN;
  }
}
