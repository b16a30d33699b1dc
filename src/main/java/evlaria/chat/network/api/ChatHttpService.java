/*
 * Implements the conversation, message and user data interfaces over HTTP: each request becomes a
 * ChatApi call, and the Response goes to the shared ChatResponseParser. Blocking methods, meant
 * for worker threads, run execute and return null when the network call throws IOException.
 * getMessagesBefore and onMessageRead instead enqueue their calls, and their callbacks run on the
 * single background thread set up in createApi. Dates sent to the server pass through one UTC
 * SimpleDateFormat, guarded by a lock because that class is not thread-safe.
 */
package evlaria.chat.network.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.account.CredentialsProvider;
import evlaria.chat.enums.ConversationType;
import evlaria.chat.enums.error.DataAccessRequestError;
import evlaria.chat.interfaces.ChatConversationApi;
import evlaria.chat.interfaces.ChatMessageApi;
import evlaria.chat.interfaces.ChatMessageProvider;
import evlaria.chat.interfaces.ChatUserApi;
import evlaria.chat.managers.messages.OnMessageReadListener;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.chat.result_receivers.MessagesResultReceiver;
import evlaria.connection.http.base.TLSSocketFactory;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.io.IOException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChatHttpService implements ChatConversationApi, ChatMessageApi, ChatUserApi, ChatResponseParser.LastPageListener,
                                        OnMessageReadListener, ChatMessageProvider {

	private static final String LOG_TAG = "ChatHttpService";
	private static final String MEDIA_APPLICATION_JSON = "application/json";
	private static final String FIELD_SERVER_TIMESTAMP = "server_timestamp";
	private static final String FIELD_MESSAGES = "messages";

	/** number of messages requested per date range request **/
	public static final int MESSAGE_REQUEST_PAGE_SIZE = 50;

	public final ChatApi api;
	public final ChatResponseParser responseParser;
	/**
	 * Produces UTC millisecond timestamps with a literal Z suffix; the Z is only correct because
	 * the constructor sets the zone to UTC.
	 */
	public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	public ChatHttpService(@NonNull String baseUrl, @NonNull CredentialsProvider credentialsProvider, @NonNull String versionName,
	                       @NonNull ChatResponseParser responseParser, String packageName) {
		// Must run before any request formats a date, or timestamps would use the device zone
		// while still ending in Z.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// createApi reads only its arguments, so calling it before responseParser is assigned is
		// fine.
		this.api = createApi(baseUrl, credentialsProvider, versionName, packageName);
		this.responseParser = responseParser;
	}

	@Override
	@Nullable
	@WorkerThread
	public Collection<ChatConversation> fetchConversations(int page) {
		try {
			Response response = api.getConversations(page).execute();
			// The service passes itself as the LastPageListener, so the parser's last-page signal
			// arrives at onLastPageReached below.
			return responseParser.parseConversations(response, page, this);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "IOException getting conversations from remote " + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	@Nullable
	@WorkerThread
	public ChatConversation fetchConversation(long conversationId) {
		try {
			Response response = api.getConversation(conversationId).execute();
			return responseParser.parseConversation(response);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "IOException getting conversation from remote " + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	@Nullable
	@WorkerThread
	public ChatConversation createTaskConversation(long taskId) {
		try {
			JSONObject conversation = new JSONObject();
			conversation.put("task_id", taskId);

			// The type is the enum constant's name lowercased, e.g. TASK becomes "task"; Locale.US
			// keeps the result independent of the device language.
			conversation.put("type", ConversationType.TASK.name().toLowerCase(Locale.US));

			return postConversation(conversation);

		} catch (Exception e) {
			BringgLog.error(LOG_TAG, "error creating conversation, " + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	@Nullable
	@WorkerThread
	public ChatConversation createDispatcherConversation(long teamId) {
		try {
			JSONObject conversation = new JSONObject();
			conversation.put("team_id", teamId);

			// Sent as "driver_and_team_dispatchers".
			conversation.put("type", ConversationType.DRIVER_AND_TEAM_DISPATCHERS.name().toLowerCase(Locale.US));

			return postConversation(conversation);

		} catch (Exception e) {
			BringgLog.error(LOG_TAG, "error creating conversation, " + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	public void onMessageRead(long conversationId, @NonNull Date lastMessageRead) {
		// Reports the last read message's time without blocking; the outcome only reaches the
		// callbacks, and a failed call is only logged.
		try {
			JSONObject body = new JSONObject();
			String timestamp = formatDate(lastMessageRead);
			body.put(FIELD_SERVER_TIMESTAMP, timestamp);
			api.onMessageRead(conversationId, toRequestBody(body)).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
					String message = "got last message read response, response=" + response.toString() + ", body=" + response.body();
				}

				@Override
				public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
					BringgLog.error(LOG_TAG, "failed sending last message read response, error=" + Utils.stackTraceToString(t));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@WorkerThread
	@Nullable
	public Collection<ChatMessage> fetchAllMessages(long conversationId) {
		try {
			// Unpaged: no before, after or items limit is sent.
			Response response = api.getMessages(conversationId).execute();
			return responseParser.parseMessages(response);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "error getting messages from remote, conversationId=" + conversationId + ", exception=" + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	public Collection<ChatMessage> fetchMessagesBefore(long conversationId, @NonNull Date date) {
		// Requests one page of 50 messages older than the date, sending only the before query.
		return fetchMessagesInRange(conversationId, date, null);
	}

	@Override
	public Collection<ChatMessage> fetchMessagesAfter(long conversationId, @NonNull Date date) {
		// Same as fetchMessagesBefore but sends only the after query.
		return fetchMessagesInRange(conversationId, null, date);
	}

	/**
	 * One page of messages before the date, from the server without blocking; the receiver is told
	 * on the service's callback thread.
	 */
	@Override
	public void getMessagesBefore(long conversationId, @NonNull Date before, @NonNull MessagesResultReceiver receiver) {
		api.getMessages(conversationId, formatDate(before), null, MESSAGE_REQUEST_PAGE_SIZE).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				// A null result from the parser means the response could not be read as messages,
				// so it is reported as an error rather than as an empty result.
				Collection<ChatMessage> messages = responseParser.parseMessages(response);
				if (messages == null) {
					receiver.onError(DataAccessRequestError.ERROR_FETCHING_MESSAGES);
				} else {
					receiver.onResult(messages);
				}
			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				BringgLog.error(LOG_TAG, "error getting messages before " + before + ", error=" + Utils.stackTraceToString(t));
				receiver.onError(DataAccessRequestError.ERROR_FETCHING_MESSAGES);
			}
		});
	}

	@Override
	@WorkerThread
	@Nullable
	public Collection<ChatMessage> sendMessages(@NonNull Collection<? extends ChatMessage> message) {
		JSONObject body = new JSONObject();
		JSONArray messages = new JSONArray();
		for (ChatMessage chatMessage : message) {
			try {
				// Each message is serialized with the parser's Gson and re-parsed into a
				// JSONObject so it can sit in the JSONArray. A message that fails is logged and
				// left out while the rest are still sent.
				messages.put(new JSONObject(responseParser.getGson().toJson(chatMessage, ChatMessage.class)));
			} catch (JSONException e) {
				BringgLog.error(LOG_TAG, "error uploading messages to server, exception=" + Utils.stackTraceToString(e));
			}
		}
		try {
			// Body shape is {"messages": [...]}.
			body.put(FIELD_MESSAGES, messages);
		} catch (JSONException e) {
			BringgLog.error(LOG_TAG, "error uploading messages to server, exception=" + Utils.stackTraceToString(e));
			return null;
		}

		Collection<ChatMessage> parsedMessage;
		try {
			Response response = api.sendMessages(toRequestBody(body)).execute();
			// Returns the messages in the server response, parsed the same way as fetched ones;
			// null on network failure.
			parsedMessage = responseParser.parseMessages(response);
			return parsedMessage;
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "error uploading messages to server, exception=" + Utils.stackTraceToString(e));
			return null;
		}

	}

	@Override
	@Nullable
	@WorkerThread
	public Collection<ChatUser> fetchUsers(@NonNull Collection<Long> ids) {
		try {
			Response response = api.getUsers(ids).execute();
			return responseParser.parseUsers(response);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "IOException getting conversations from remote " + Utils.stackTraceToString(e));
			return null;
		}
	}

	@NonNull
	public final ChatApi createApi(@NonNull String baseUrl, @NonNull CredentialsProvider credentialsProvider, @NonNull String versionName, String packageName) {

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		try {
			// Uses the platform default trust store (null KeyStore) and requires exactly one
			// X509TrustManager, which OkHttp needs alongside the custom TLSSocketFactory.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
			}
			X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
			builder.sslSocketFactory(new TLSSocketFactory(), trustManager);
		} catch (Throwable e) {
			BringgLog.error(LOG_TAG, "error initializing trust manager and ssl factory, error=" + Utils.stackTraceToString(e));
		}
		// The interceptor is applied to every request and is given the credentials provider,
		// version name and package name.
		builder.addInterceptor(new HeaderAuthorizationInterceptor(credentialsProvider, versionName, packageName));
		// The single-thread callback executor runs enqueued callbacks one at a time on a
		// background thread instead of the Android main thread. Receivers must switch threads
		// themselves before touching UI.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(builder.build()).callbackExecutor(Executors.newSingleThreadExecutor())
		                                          .addConverterFactory(GsonConverterFactory.create()).build();
		return retrofit.create(ChatApi.class);
	}

	@Nullable
	public final ChatConversation postConversation(@NonNull JSONObject conversation) {
		try {
			Response response = api.createConversation(toRequestBody(conversation)).execute();
			return responseParser.parseCreatedConversation(response);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "got unsuccessful response after calling creating conversation, exception=" + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Nullable
	@WorkerThread
	public final Collection<ChatMessage> fetchMessagesInRange(long conversationId, @Nullable Date before, @Nullable Date after) {
		try {
			// Null dates stay null so Retrofit omits that query, while items is always the fixed
			// page size.
			Response response = api.getMessages(conversationId,
			                                    before == null ? null : formatDate(before),
			                                    after == null ? null : formatDate(after),
			                                    MESSAGE_REQUEST_PAGE_SIZE).execute();
			return responseParser.parseMessages(response);
		} catch (IOException e) {
			BringgLog.error(LOG_TAG, "error getting messages for date range [" + before + "]-[" + after + "] from remote, " +
			                         "conversationId=" + conversationId + ", exception=" + Utils.stackTraceToString(e));
			return null;
		}
	}

	@Override
	public void onLastPageReached(int page) {}

	@NonNull
	private String formatDate(@NonNull Date date) {
		// Locks on the formatter itself, so worker threads and the callback thread never format at
		// the same time.
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	@NonNull
	public final RequestBody toRequestBody(@NonNull JSONObject body) {
		// Serializes the JSON object to text and labels it application/json.
		return RequestBody.create(MediaType.parse(MEDIA_APPLICATION_JSON), body.toString());
	}
}
