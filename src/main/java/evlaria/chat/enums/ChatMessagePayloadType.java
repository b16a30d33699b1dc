/*
 * Maps message payload kinds to fixed integer ids and names, with lookups that fall back to
 * UNKNOWN instead of throwing or returning null.
 */
package evlaria.chat.enums;

import androidx.annotation.NonNull;

public enum ChatMessagePayloadType {
  UNKNOWN(-1),

  TEXT(0),

  IMAGE(1);

  private final int id;

  private ChatMessagePayloadType(final int id)
  {
    this.id = id;
  }

  /**
   * Scans the three constants: id 1 gives IMAGE, while 7 gives UNKNOWN, as does -1.
   */
  public static ChatMessagePayloadType getById(final int id)
  {
    final ChatMessagePayloadType[] values = ChatMessagePayloadType.values();
    for (ChatMessagePayloadType type : values) {
      if (type.id == id) {
        return type;
      }
    }

    return UNKNOWN;
  }

  /**
   * Compares names ignoring case, so "text" gives TEXT; unlike valueOf it never throws on an
   * unmatched name.
   */
  public static ChatMessagePayloadType getByName(@NonNull final String name)
  {
    final ChatMessagePayloadType[] values = ChatMessagePayloadType.values();
    for (ChatMessagePayloadType type : values) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }

    return UNKNOWN;
  }

  public int getId()
  {
    return id;
  }
}
