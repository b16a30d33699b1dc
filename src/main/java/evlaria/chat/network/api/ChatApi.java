/*
 * Declares the chat REST endpoints as Retrofit calls relative to the service's base URL. They
 * cover listing, fetching and creating conversations, last-read updates, paging and sending
 * messages, and a batch user lookup. Every call returns the raw ResponseBody, so parsing is left
 * to the caller.
 */
package evlaria.chat.network.api;

import androidx.annotation.NonNull;

import java.util.Collection;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatApi {

	@GET("chat_conversations")
	Call<ResponseBody> getConversations(@Query("page") int page);

	@GET("chat_conversations/{conversation_id}")
	Call<ResponseBody> getConversation(@Path("conversation_id") long conversationId);

	@POST("chat_conversations")
	Call<ResponseBody> createConversation(@Body RequestBody conversation);

	@POST("chat_conversations/{conversation_id}/update_last_read")
	Call<ResponseBody> onMessageRead(@Path("conversation_id") long conversationId, @Body RequestBody messageRead);

	@GET("chat_messages")
	Call<ResponseBody> getMessages(@Query("chat_conversation_id") long conversationId);

	/**
	 * Retrofit drops a null query value, so passing only before or only after requests one side of
	 * the range.
	 */
	@GET("chat_messages")
	Call<ResponseBody> getMessages(@Query("chat_conversation_id") long conversationId, @Query("before") String before,
	                               @Query("after") String after, @Query("items") int maxItems);

	@POST("chat_messages")
	Call<ResponseBody> sendMessages(@Body RequestBody chatMessagesBody);

	/**
	 * The collection expands into one repeated ids[] parameter per id. The encoded flag keeps the
	 * brackets from being percent-escaped.
	 */
	@GET("user/batch_get")
	Call<ResponseBody> getUsers(@Query(value = "ids[]", encoded = true) @NonNull Collection<Long> chatUsers);

}
