/*
 * Streams a multipart/form-data request body onto an HttpURLConnection and defines a JSON form for
 * multipart payloads, so they can travel as ordinary params. The static buildJsonFromMultipartData
 * methods pack text fields and Base64-encoded binaries under marker keys. hasMultipartData detects
 * those keys, and convertJsonToMultipart unpacks them into parts written through an instance. Each
 * instance opens the connection's output stream in its constructor; parts are written next, and
 * finish() must come last to add the closing boundary and close the stream. Part headers go
 * through the shared PrintWriter while file bytes go straight to the underlying OutputStream, so
 * the writer is flushed before raw bytes.
 */
package evlaria.connection.http.utils;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

public class MultipartUtility {
    public static final String ERROR_ENCODE_TO_BASE64 = "error, encode to base64";
    /**
     * Wraps outputStream in UTF-8. Its autoflush fires only on println, printf and format, never
     * on append, so text stays buffered until an explicit flush or close.
     */
    public PrintWriter writer;
    public OutputStream outputStream;
    /**
     * Also written into the Content-Type header; each part starts with --boundary and the body
     * ends with --boundary--.
     */
    public final String boundary;
    public static final String MULTIPART_POST_PARAMS_TEXTUAL = "MULTIPART_TEXTUAL";
    public static final String MULTIPART_POST_PARAMS_BINARY = "MULTIPART_BINARY";
    public static final String MULTIPART_POST_PARAMS_BINARIES = "MULTIPART_BINARIES";

    public static final String BINARY_FILE_NAME_KEY = "BINARY_FILE_NAME";
    public static final String BINARY_CONTENT_TYPE_KEY = "BINARY_CONTENT_TYPE";
    public static final String BINARY_PARAM_NAME_KEY = "BINARY_PARAM_NAME";
    public static final String BINARY_PARAM_VALUE_KEY = "BINARY_VALUE";

    /**
     * This constructor prepares the connection for a request with content type
     * set to multipart/form-data
     * @param connection for provide connection for multipart
     */
    public MultipartUtility(HttpURLConnection connection) throws IOException {
        // The boundary is unique only per millisecond and must not occur inside any part's
        // content.
        boundary = "===" + System.currentTimeMillis() + "===";
        // Request properties must be set before getOutputStream, which connects; setting them
        // afterwards throws IllegalStateException.
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
    }

    /**
     * Returns null only when Base64 encoding runs out of memory and an errorCallback is supplied;
     * without a callback the error is rethrown. A null or empty binaryContent adds no binary entry
     * and a null textual adds no text entry, so passing neither yields {}.
     */
    public static JsonObject buildJsonFromMultipartData(String paramName, byte[] binaryContent, String contentType, String fileName, JsonObject textual, HttpConnectionErrorCallback errorCallback){
        final JsonObject json = new JsonObject();
        if (textual != null){
            json.add(MULTIPART_POST_PARAMS_TEXTUAL, textual);
        }
        if (binaryContent != null && binaryContent.length > 0){
            String content = null;
            try {
                // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT in
                // addBinaryPart accepts.
                content = Base64.encodeToString(binaryContent, Base64.DEFAULT);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                if (errorCallback != null){
                    errorCallback.onError(ERROR_ENCODE_TO_BASE64, e.getMessage());
                    return null;
                }
                throw e;
            }
            final JsonObject binaryJson = new JsonObject();
            binaryJson.addProperty(BINARY_PARAM_VALUE_KEY, content);
            binaryJson.addProperty(BINARY_PARAM_NAME_KEY, paramName);
            binaryJson.addProperty(BINARY_CONTENT_TYPE_KEY, contentType);
            binaryJson.addProperty(BINARY_FILE_NAME_KEY, fileName);
            json.add(MULTIPART_POST_PARAMS_BINARY, binaryJson);
        }
        return json;
    }

    /**
     * Each non-empty map entry becomes one binary element named by its key, labelled image/jpeg
     * with a fixed file name. Empty or null values are skipped, yet the MULTIPART_BINARIES array
     * is always added, so hasMultipartData is true even when nothing was encoded.
     */
    public static JsonObject buildJsonFromMultipartData(@NonNull Map<String, byte[]> types, @Nullable JsonObject textual, HttpConnectionErrorCallback errorCallback){
        final JsonObject json = new JsonObject();
        if (textual != null){
            json.add(MULTIPART_POST_PARAMS_TEXTUAL, textual);
        }

        JsonArray jsonArray = new JsonArray();

        for (Map.Entry<String, byte[]> stringEntry : types.entrySet()) {
            final String paramName = stringEntry.getKey();
            final byte[] binaryContent = stringEntry.getValue();
            if (binaryContent != null && binaryContent.length > 0){
                String content = null;
                try {
                    content = Base64.encodeToString(binaryContent, Base64.DEFAULT);
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                    if (errorCallback != null){
                        errorCallback.onError(ERROR_ENCODE_TO_BASE64, e.getMessage());
                        return null;
                    }
                    throw e;
                }
                final JsonObject binaryJson = new JsonObject();
                binaryJson.addProperty(BINARY_PARAM_VALUE_KEY, content);
                binaryJson.addProperty(BINARY_PARAM_NAME_KEY, paramName);
                binaryJson.addProperty(BINARY_CONTENT_TYPE_KEY, "image/jpeg");
                binaryJson.addProperty(BINARY_FILE_NAME_KEY, "tempfile1.jpeg");
                jsonArray.add(binaryJson);
            }
        }
        json.add(MULTIPART_POST_PARAMS_BINARIES, jsonArray);
        return json;
    }

    /**
     * Presence of any marker key is enough; the values are not inspected.
     */
    public static boolean hasMultipartData(JsonObject json){
        return json.has(MULTIPART_POST_PARAMS_TEXTUAL) ||
                json.has(MULTIPART_POST_PARAMS_BINARY) ||
                json.has(MULTIPART_POST_PARAMS_BINARIES);
    }

    /**
     * Parts are written in a fixed order: text fields, then the single binary, then each element
     * of the binaries array. Array values become application/json parts from their JSON text;
     * other values become text/plain via getAsString, which throws for a nested object.
     */
    public static void convertJsonToMultipart(MultipartUtility utility, JsonObject json) throws IOException {
        JsonObject textualJson = json.has(MULTIPART_POST_PARAMS_TEXTUAL) ?
                json.get(MULTIPART_POST_PARAMS_TEXTUAL).getAsJsonObject() : null;
        if (textualJson != null){
            for (Map.Entry<String, JsonElement> entry :
                    textualJson.entrySet()) {
                if (entry.getValue() instanceof JsonArray){
                    utility.writeTextPart(entry.getKey(), entry.getValue().toString(), "application/json");
                }
                else{
                    utility.writeTextPart(entry.getKey(), entry.getValue().getAsString(), "text/plain");
                }
            }
        }
        JsonObject binaryJson = json.has(MULTIPART_POST_PARAMS_BINARY) ?
                json.get(MULTIPART_POST_PARAMS_BINARY).getAsJsonObject() : null;
        if (binaryJson != null){
            addBinaryPart(utility, binaryJson);
        }
        JsonArray binariesJson = json.has(MULTIPART_POST_PARAMS_BINARIES) ?
                json.get(MULTIPART_POST_PARAMS_BINARIES).getAsJsonArray() : null;
        if (binariesJson != null){
            // A failing element, including a write IOException, is logged and skipped so later
            // elements are still written; the single-binary path above propagates its exceptions
            // instead.
            for (int i = 0; i < binariesJson.size(); i++){
                try {
                    addBinaryPart(utility, binariesJson.get(i).getAsJsonObject());
                }catch (Exception e){
                    BringgLog.error("multipartUtil", "error parsing multipart form, " + Utils.stackTraceToString(e));
                }
            }
        }
    }

    public static void addBinaryPart(MultipartUtility utility, JsonObject binaryJson) throws IOException {
        // All four keys are required; a missing one makes get() return null and this line throws.
        final String paramName = binaryJson.get(BINARY_PARAM_NAME_KEY).getAsString();
        final String content = binaryJson.get(BINARY_PARAM_VALUE_KEY).getAsString();
        final String contentType = binaryJson.get(BINARY_CONTENT_TYPE_KEY).getAsString();
        final String fileName = binaryJson.get(BINARY_FILE_NAME_KEY).getAsString();

        utility.addFilePart(paramName, fileName, contentType, Base64.decode(content, Base64.DEFAULT));
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void writeTextPart(String name, String value, String contentType) {
        // Only appends to the buffered writer; nothing reaches the connection until a later flush
        // or finish().
        writer.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"")
                .append("\r\n")
                .append("Content-Type: ").append(contentType).append("; charset=")
                .append("UTF-8").append("\r\n")
                .append("\r\n")
                .append(value)
                .append("\r\n");
    }

    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // The content type is guessed by URLConnection from the file name's extension.
        String fileData = URLConnection.guessContentTypeFromName(uploadFile.getName());
        String fileName = uploadFile.getName();
        // The flush is required because the file bytes bypass the writer; without it these headers
        // would reach the stream after the file content.
        writer.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
                .append(fileName).append("\"").append("\r\n")
                .append("Content-Type: ").append(fileData).append("\r\n")
                .append("Content-Transfer-Encoding: binary")
                .append("\r\n").append("\r\n")
                .flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        // The CRLF ending the part stays buffered in the writer and goes out with the next part's
        // headers or with finish().
        writer.append("\r\n");

    }

    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     */
    public void addFilePart(String fieldName, String fileName, String fileData, byte[] content) throws IOException {
        writer.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
                .append(fileName).append("\"").append("\r\n")
                .append("Content-Type: ").append(fileData).append("\r\n")
                .append("Content-Transfer-Encoding: binary")
                .append("\r\n").append("\r\n")
                .flush();

        // Copies in 4096-byte chunks, e.g. 10000 bytes go out as 4096, 4096 and 1808.
        InputStream inputStream = new ByteArrayInputStream(content);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        writer.append("\r\n");
    }

    /**
     * Adds header field to the request.
     * @param name - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // Writes the line into the body at the current position, not as an HTTP request header,
        // since request properties can no longer change once the output stream is open.
        writer.append(name + ": " + value).append("\r\n");
    }

    /**
     * Writes the closing boundary and closes the writer.
     * @throws IOException
     */
    public void finish() throws IOException {

        // The closing delimiter ends with "--"; each part already ends with CRLF. Closing the
        // writer also closes the connection's output stream.
        writer.append("--").append(boundary).append("--").append("\r\n").close();
    }
}
