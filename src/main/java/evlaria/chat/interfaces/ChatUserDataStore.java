package evlaria.chat.interfaces;

import androidx.annotation.NonNull;

import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.content.ResultCallback;

import java.util.Collection;

/**
 * Fills in user data on conversations and messages. Results come back through ResultCallback, not
 * a return value, and these methods carry no worker-thread mark.
 */
public interface ChatUserDataStore {

  /**
   * This method will populate a collection of conversations.
   *
   * @param conversations the conversations to get populated.
   * @param callback the callback methods ot be called for various purpose.
   */
  void populateConversationUsers(@NonNull Collection<ChatConversation> conversations,
                                 @NonNull ResultCallback<Collection<ChatConversation>> callback);

    /**
     * This method will take the conversation and populate the users for with that conversation.
     *
     * @param callback the callback methods ot be called for various purpose.
     * @param conversation the conversation to be populated.
     */
  void populate(@NonNull ChatConversation conversation, @NonNull
    ResultCallback<ChatConversation> callback);

  /**
   * This method will populate the collection of messages
   *
   * @param messages the messages to be populated.
   * @param callback the callback methods to be called for various purpose.
   */
  void populateMessageUsers(@NonNull Collection<ChatMessage> messages,
                            @NonNull ResultCallback<Collection<ChatMessage>> callback);

}
