/*
 * Holds the in-app messaging flag, read from a "chat_configuration" object inside a larger JSON.
 */
package evlaria.models.configuration;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ChatConfig {

    private static final String PARAM_NAME_IN_APP_MESSAGING_ENABLED = "enabled";
    private static final boolean DEFAULT_IN_APP_MESSAGING = false;

    private boolean enabled;

    public void parseChatConfiguration(@Nullable JSONObject jsonObject){
        // The flag is reset first, so a later parse with null or with no chat section turns off a
        // previously enabled flag instead of keeping it.
        enabled = DEFAULT_IN_APP_MESSAGING;
        if (jsonObject == null)
            return;
        JSONObject chatObject = jsonObject.optJSONObject("chat_configuration");
        if (chatObject == null)
            return;
        enabled = chatObject.optBoolean(PARAM_NAME_IN_APP_MESSAGING_ENABLED, DEFAULT_IN_APP_MESSAGING);
    }

    public boolean isEnabled(){
        return enabled;
    }
}
