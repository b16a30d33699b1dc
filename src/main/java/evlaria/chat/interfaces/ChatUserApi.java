package evlaria.chat.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatUser;

import java.util.Collection;

/**
 * Chat users on the server, fetched by id; blocks and gives null on failure.
 */
public interface ChatUserApi {

    @Nullable
    @WorkerThread
    Collection<ChatUser> fetchUsers(@NonNull Collection<Long> ids);
}
