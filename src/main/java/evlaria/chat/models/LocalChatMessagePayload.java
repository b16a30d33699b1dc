/*
 * A ChatMessagePayload built only from text or a local image Uri, with no server URLs.
 */
package evlaria.chat.models;

import android.net.Uri;

import androidx.annotation.NonNull;

public class LocalChatMessagePayload extends ChatMessagePayload{

	public LocalChatMessagePayload(@NonNull String text) {
		super(text);
	}

	public LocalChatMessagePayload(@NonNull Uri imageUri) {super(imageUri);}
}
