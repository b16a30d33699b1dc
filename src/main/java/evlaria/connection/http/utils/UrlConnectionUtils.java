/*
 * Writes a request body onto an HttpURLConnection, either as JSON or as multipart form data
 * through MultipartUtility. Also builds array-style query strings and reads the X-Request-Id
 * header.
 */
package evlaria.connection.http.utils;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class UrlConnectionUtils {
    /**
     * Any other content type writes no body and sets no Content-Type. For multipart, params must
     * be a JsonObject in the layout MultipartUtility.buildJsonFromMultipartData produces.
     */
    public static void sendParams(HttpURLConnection con, JsonElement params, String contentType) throws IOException {
        if ("application/json".equals(contentType)){
            con.setRequestProperty("Content-Type", contentType);
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(params.toString());
            writer.flush();
            writer.close();
            os.close();
        }else if ("multipart/form-data".equals(contentType)){
            final MultipartUtility multipartUtility = new MultipartUtility(con);
            MultipartUtility.convertJsonToMultipart(multipartUtility, (JsonObject) params);
            multipartUtility.finish();
        }
    }

    @NonNull
    public static String getArrayParameter(@NonNull String name, boolean first, @NonNull Collection<?> objects) {
        // Example: name "ids", first true, objects [1, 2] builds "?ids[]=1&ids[]=2&ids[]=",
        // trimmed to "?ids[]=1&ids[]=2"; values are inserted with String.valueOf and not
        // URL-encoded.
        StringBuilder param = new StringBuilder((first ? "?" : "&") + name + "[]=");

        StringBuilder sb = new StringBuilder(param.toString());
        for(final Object object:objects) {
            sb.append(String.valueOf(object)).append("&").append(name).append("[]=");
        }
        // For an empty collection the last & is at index 0 or absent (-1, clamped to 0), so the
        // result is the empty string.
        sb.setLength(Math.max(sb.lastIndexOf("&"), 0)); // remove the trailing "&name[]="
        return sb.toString();
    }

    /**
     * Returns null when the response carries no such header.
     */
    public static String getXRequestId(@NonNull final HttpURLConnection connection) {
        return connection.getHeaderField("X-Request-Id");
    }
}
