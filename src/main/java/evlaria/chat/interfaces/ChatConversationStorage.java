package evlaria.chat.interfaces;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Local store for conversations. Its methods block and are marked for worker threads only.
 */
public interface ChatConversationStorage {

  /**
   * This method will get the existing conversations from storage.
   * Limiting the number of conversations to be returned
   *
   * @param limit the no of conversations to be returned.
   *
   * @return the collection of conversations.
   */
  @WorkerThread
  @NonNull
  Collection<ChatConversation> getConversations(final int limit);

  /**
   * This method will get the unread messages from all the conversations.
   *
   * @return the collection of unread messages.
   */
  @WorkerThread
  @NonNull
  Map<ChatConversation, Collection<ChatMessage>> getUnreadMessages();

  /**
   * This method will take the task id and return the stored conversation of that task.
   *
   * @param taskId the id of the task.
   *
   * @return the conversation if found, null otherwise.
   */
  @WorkerThread
  @Nullable
  ChatConversation getTaskConversation(long taskId);

  /**
   * Looks up by conversation id, not task id, and returns null when nothing matches. In
   * getUnreadMessages the map keys are ChatConversation objects, so lookups depend on that class's
   * equals and hashCode.
   */
  @WorkerThread
  @Nullable
  ChatConversation getConversation(final long id);

  /**
   * This method will store the list of conversations to storage.
   *
   * @param conversations the list of conversations.
   */
  @WorkerThread
  void storeConversations(@NonNull
                          final Collection<ChatConversation> conversations);

  /**
   * This method will delete all the conversations from storage.
   */
  @WorkerThread
  void deleteAllConversations();

  /**
   * This method will delete a conversation with specified id.
   *
   * @param conversationId the id of conversation to delete.
   *
   * @return true if conversation was deleted successfully, false otherwise.
   */
  @WorkerThread
  boolean deleteConversation(long conversationId);

  /**
   * This method will delete task conversation with specified task id.
   *
   * @param taskId the task id of the task conversation to delete.
   */
  @WorkerThread
  void deleteTaskConversation(long taskId);

  /**
   * This method will take the conversation id and date and will update the last message read
   * flag for this conversation.
   *
   * @param conversationId the id of chat conversation
   * @param readTime the date on which the last message was read.
   *
   * @return the conversation model for which the read time was set.
   */
  @WorkerThread
  @Nullable
  ChatConversation updateLastMessageRead(final long conversationId, @NonNull final Date
    readTime);

  /**
   * Unlike the row deletes above, this takes a Context. Like the rest, it belongs on a worker
   * thread.
   */
  @WorkerThread
  void delete(@NonNull final Context context);
}
