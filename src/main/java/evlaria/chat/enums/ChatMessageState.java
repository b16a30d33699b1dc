/*
 * Lists message sending states with integer ids. getById maps an id back to its state, and any
 * unmatched id gives UNKNOWN (0).
 */
package evlaria.chat.enums;

import androidx.annotation.NonNull;

public enum ChatMessageState {
  UNKNOWN(0),

  CREATED_LOCALLY(1),

  SENDING(2),

  SYNCED_TO_SERVER(3),

  FAILED_SENDING(4);

  private final int id;

  ChatMessageState(int id)
  {

    this.id = id;
  }

  @NonNull
  public static ChatMessageState getById(int id)
  {
    for (ChatMessageState messageState : values()) {

      if (messageState.id == id) {
        return messageState;
      }
    }

    return UNKNOWN;
  }

  public int getId()
  {
    return id;
  }
}
