/*
 * Holds a chat message's content: optional text, a remote image URL and thumbnail URL, and a local
 * image URI. Payloads are built from text, a local Uri, explicit strings or a database Cursor row.
 * fillContentValues writes back under the same four column names the Cursor constructor reads, so
 * a stored row round-trips. Equality and hashing cover all four fields and treat two nulls as
 * equal.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatMessagePayload {

	@Nullable
	private final String text;
	@Nullable
	private final String imageUrl;
	@Nullable
	private final String thumbnailUrl;

	/**
	 * this field holds the local file image uri
	 */
	@Nullable
	private final String imageUri;

	/**
	 * Text-only payload: every image field stays null, so hasImage returns false.
	 */
	public ChatMessagePayload(@NonNull String text) {
		this(text, null, null, null);
	}

	/**
	 * Local-image payload: the Uri is kept in its string form in imageUri and text is null, so
	 * hasImage returns true.
	 */
	public ChatMessagePayload(@NonNull Uri imageUri) {
		this(null, null, null, imageUri.toString());
	}

	public ChatMessagePayload(@Nullable String text, @Nullable String imageUrl, @Nullable String thumbnailUrl) {
		this(text, imageUrl, thumbnailUrl, null);
	}

	public ChatMessagePayload(@Nullable String text, @Nullable String imageUrl, @Nullable String thumbnailUrl, @Nullable String imageUri) {
		this.text = text;
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.imageUri = imageUri;
	}

	/**
	 * Reads the current row, so the cursor must already be positioned on one and hold all four
	 * payload columns.
	 */
	public ChatMessagePayload(@NonNull Cursor cursor) {
		this.text = cursor.getString(cursor.getColumnIndex("payload_text"));
		this.imageUrl = cursor.getString(cursor.getColumnIndex("payload_image_url"));
		this.thumbnailUrl = cursor.getString(cursor.getColumnIndex("payload_thumbnail_url"));
		this.imageUri = cursor.getString(cursor.getColumnIndex("payload_image_uri"));
	}

	@Nullable
	public String getText() {
		return text;
	}

	@Nullable
	public String getImageUrl() {
		return imageUrl;
	}

	@Nullable
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	@Nullable
	public String getImageUri() {
		return imageUri;
	}

	/**
	 * True if any one of the three image sources is set, whether local or remote.
	 */
	public boolean hasImage() {
		return imageUri != null || imageUrl != null || thumbnailUrl != null;
	}

	/**
	 * Text and both URLs are always put, even when null, so an update built from these values
	 * clears those columns. imageUri is put only when set, which leaves an already stored local
	 * URI untouched when this payload has none.
	 */
	public void fillContentValues(@NonNull ContentValues cv) {
		cv.put("payload_image_url", imageUrl);
		cv.put("payload_text", text);
		cv.put("payload_thumbnail_url", thumbnailUrl);
		if (imageUri != null) { cv.put("payload_image_uri", imageUri); }
	}

	@Override
	@NonNull
	public String toString() {
		final StringBuilder sb = new StringBuilder("ChatMessagePayload{");
		sb.append("text='").append(text).append('\'');
		sb.append(", imageUrl='").append(imageUrl).append('\'');
		sb.append(", thumbnailUrl='").append(thumbnailUrl).append('\'');
		sb.append(", imageUri='").append(imageUri).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		// Compares exact classes, so a LocalChatMessagePayload never equals a ChatMessagePayload
		// with the same four fields.
		if (o == null || getClass() != o.getClass()) { return false; }

		ChatMessagePayload that = (ChatMessagePayload) o;

		if (text != null ? !text.equals(that.text) : that.text != null) { return false; }
		if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null) { return false; }
		if (thumbnailUrl != null ? !thumbnailUrl.equals(that.thumbnailUrl) : that.thumbnailUrl != null) { return false; }
		return imageUri != null ? imageUri.equals(that.imageUri) : that.imageUri == null;

	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares with the usual 31 multiplier,
		// counting null as 0, so equal payloads hash alike.
		int result = text != null ? text.hashCode() : 0;
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
		result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
		return result;
	}
}
