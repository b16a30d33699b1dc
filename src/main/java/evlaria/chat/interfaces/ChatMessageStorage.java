package evlaria.chat.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.Date;

/**
 * Local store for messages, with blocking methods marked for worker threads. The Messages table
 * keys rows on id plus conversation id, while getMessage and deleteMessage take only the id.
 */
public interface ChatMessageStorage {

  /**
   * This method will take the conversation <code>id</code> and the date.
   * This method will return the messages that should appear before this date.
   *
   * @param conversationId the conversation id
   * @param date the date for which the messages should appear.
   *
   * @return the messages that should appear before this date.
   */
  @NonNull
  @WorkerThread
  Collection<ChatMessage> getMessagesBefore(long conversationId,
                                            @NonNull Date date);

  /**
   * This method will return the unsent messages from the storage.
   *
   * @return the unsent messages.
   */
  @NonNull
  @WorkerThread
  Collection<ChatMessage> getUnSentMessages();

  /**
   * This method will take the message id and will get this message from storage.
   *
   * @param messageId the id of the message to be retrieved.
   *
   * @return the message if found, null otherwise.
   */
  @Nullable
  @WorkerThread
  ChatMessage getMessage(@NonNull final String messageId);

  /**
   * This method will take the list of messages to be stored.
   * This method will store those messages to storage.
   *
   * @param messages the list of messages.
   */
  @WorkerThread
  void storeMessages(@NonNull final Collection<ChatMessage> messages);

  /**
   * This method will delete a message with specified id.
   *
   * @param messageId the id of message to delete.
   */
  @WorkerThread
  void deleteMessage(@NonNull String messageId);

  /**
   * This method will delete all the messages from storage.
   */
  @WorkerThread
  void deleteAllMessages();
}
