package evlaria.chat.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatUser;

import java.util.Collection;

/**
 * Blocking user store for worker threads. getAllUsers returns a non-null collection, which may be
 * empty. storeUsers takes a whole batch in one call.
 */
public interface ChatUserStorage {

  /**
   * This method will get all the users stored on the storage.
   *
   * @return the collection of chat users.
   */
  @WorkerThread
  @NonNull
  Collection<ChatUser> getAllUsers();

  /**
   * This method will take the list of users and store them to storage for future use.
   *
   * @param users the list of users to be saved.
   */
  @WorkerThread
  void storeUsers(@NonNull final Collection<ChatUser> users);

  /**
   * This method will delete all the users from the storage.
   */
  @WorkerThread
  void deleteAllUsers();
}
