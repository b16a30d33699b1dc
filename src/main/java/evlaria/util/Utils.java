/*
 * Groups stateless static helpers used across the app: reading app metadata and device state from
 * a Context (debug flag, UID, version, install age, connectivity, background restriction), hashing
 * strings to lowercase hex, validating emails and URLs, reshaping text, turning intents, bundles,
 * stack traces and changed values into log strings, and converting JSON arrays and network states.
 * No method keeps state between calls, so they can be called in any order. The nested Bitwise
 * class treats a long as a set of flag bits.
 */
package evlaria.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.enums.StateNetwork;
import evlaria.util.ext.StringExtensions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

  /**
   * Labels returned by getNetworkStateStr; any enum constant not matched there maps to
   * NETWORK_STATE_STRING_UNKNOWN.
   */
  public static final String NETWORK_STATE_STRING_ONLINE = "online";
  public static final String NETWORK_STATE_STRING_OFFLINE = "offline";
  public static final String NETWORK_STATE_STRING_BAD = "bad network";
  public static final String NETWORK_STATE_STRING_UNKNOWN = "unknown";

  /**
   * True only when the app's ApplicationInfo has FLAG_DEBUGGABLE set; a null context gives false
   * instead of throwing.
   */
  public static boolean isDebugMode(Context context) {
    return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * A null context yields 0, which a caller cannot tell apart from a real UID of 0.
   */
  public static int getApplicationUID(Context context) {
    return context != null ? context.getApplicationInfo().uid : 0;
  }

  public static boolean isEmailValid(@NonNull String email) {
    Pattern pattern;
    Matcher matcher;

    String EMAIL_PATTERN = "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    // The pattern is compiled on every call. matches() requires the whole string to fit, so
    // leading or trailing spaces make it fail.
    pattern = Pattern.compile(EMAIL_PATTERN);
    matcher = pattern.matcher(email);
    return matcher.matches();
  }

  public static final String NOT_ON_MAIN_THREAD   = "NOT_ON_MAIN_THREAD";

  /**
   * Hashes the UTF-8 bytes and returns 40 lowercase hex characters through toHex; null is returned
   * only when the runtime has no SHA-1 provider.
   */
  @Nullable
  public static String sha1(@NonNull String string) {
    try {
      byte[] ret;
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(string.getBytes(StandardCharsets.UTF_8));
      ret = md.digest();
      return toHex(ret);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Each byte becomes two characters, high nibble first. Masking with 0x0f after the shift drops
   * the sign extension of negative bytes, so (byte)0xA5, which is -91, gives "a5" rather than a
   * bad index. A null array gives the empty string.
   */
  @NonNull
  public static String toHex(@Nullable byte[] buf) {
    if (buf == null) {
      return "";
    }

    int L = buf.length;
    StringBuffer result = new StringBuffer(2 * L);

    String hex = "0123456789abcdef";
    for (byte aBuf : buf) {
      result.append(hex.charAt((aBuf >> 4) & 0x0f)).append(hex.charAt(aBuf & 0x0f));
    }

    return result.toString();
  }

  /**
   * Unlike sha1, any failure is caught and yields the empty string. This includes a null base,
   * whose NullPointerException is thrown inside the try and caught by the broad catch.
   */
  @NonNull
  public static String sha256(String base) {
    String result = "";
    try{
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
      StringBuilder hexString = new StringBuilder();

      for (byte aHash : hash) {
        // Integer.toHexString drops leading zeros, so 0x07 comes out as "7". The padding keeps
        // every byte at two characters and the result at 64.
        String hex = Integer.toHexString(0xff & aHash);
        if (hex.length() == 1) hexString.append('0');
        hexString.append(hex);
      }
      result = hexString.toString();
    } catch (Exception e){
      e.printStackTrace();
    }
    return result;
  }

  public static String getFixedApiUrl(@NonNull final String result) {
    String ret = result;
    if (!ret.startsWith("http://") && !ret.startsWith("https://")) {
      ret = "http://" + ret;
    }

    if (!result.endsWith("/api")) {
      ret = ret + "/api";
    }
    return ret;
  }

  /**
   * The output always has the input's length. Entries that are neither Long nor Integer, and any
   * index whose get fails, stay 0, so positions remain aligned. For example, an array holding
   * Integer 5, String "x" and Long 7L gives [5, 0, 7].
   */
  @NonNull
  @Contract("null -> new")
  public static long[] convertJsonArrayToLongArray(@Nullable final JSONArray array) {
    if (array == null) {
      return new long[0];
    }

    long[] result = new long[array.length()];

    Object object;
    for (int i = 0; i < array.length(); i++) {
      try {
        object = array.get(i);
        if (object instanceof Long) {
          result[i] = (long) object;
        } else if (object instanceof Integer) {
          result[i] = (int) object;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * Splits on single spaces and skips the empty pieces that runs of spaces produce. It upper-cases
   * only the first character of each word and leaves the rest as is, then rejoins with one space.
   * So "  hello   wORLD" becomes "Hello WORLD".
   */
  @NonNull
  public static String toTitleCase(@Nullable String givenString) {
    if (givenString == null || givenString.isEmpty()) {
      return "";
    }

    String[] arr = givenString.split(" ");
    StringBuilder sb = new StringBuilder();

    for (String anArr : arr) {
      if (anArr.isEmpty()) {
        continue;
      }

      if(anArr.length()==1){
        sb.append(Character.toUpperCase(anArr.charAt(0))).append(" ");
        continue;
      }

      sb.append(Character.toUpperCase(anArr.charAt(0)))
              .append(anArr.substring(1)).append(" ");
    }

    return sb.toString().trim();
  }

  /**
   * Trims before capitalising, so "  abc " gives "Abc". A blank string gives the empty string
   * rather than failing on charAt(0).
   */
  @NonNull
  public static String capitalize(@Nullable final String string) {
    if (string == null || string.isEmpty()) {
      return "";
    }
    final String target = string.trim();
    return target.isEmpty() ? "" : Character.toUpperCase(target.charAt(0)) + target.substring(1);
  }

  /**
   * Null or empty input is returned as is; otherwise at most charCount leading characters.
   * charCount must not be negative, since substring(0, negative) throws.
   */
  public static String getFirstChars(String s, int charCount) {
    return TextUtils.isEmpty(s) ? s : s.substring(0, Math.min(charCount, s.length()));
  }

  /**
   * Returns the input itself when it is no longer than charCount, so "abc" with 5 gives "abc" and
   * with 2 gives "bc".
   */
  public static String getLastChars(String s, int charCount) {
    return TextUtils.isEmpty(s) || s.length() <= charCount ? s : s.substring(s.length() - charCount);
  }

  /**
   * Puts the message on the first line, then one indented frame per line. An empty trace is first
   * refilled with the current call stack, so it then shows where this helper was called. A null
   * message prints as "null".
   */
  @NonNull
  public static String stackTraceToString(@NonNull final Throwable throwable) {
    if (throwable.getStackTrace() == null || throwable.getStackTrace().length <= 0) {
      throwable.fillInStackTrace();
    }

    final StringBuilder builder = new StringBuilder();
    for (final StackTraceElement trace : throwable.getStackTrace()) {
      builder.append("     ").append(trace.toString()).append('\n');
    }

    return throwable.getMessage() + '\n' +
        builder.toString();
  }

  /**
   * The raw values never appear, only their masked forms, e.g. " changed from [null] to
   * [hash:<hashCode>, length=3]".
   */
  @NonNull
  public static String getCompareLogString(@Nullable final String oldValue,
                                           @Nullable final String newValue) {
    return " changed from " + getStringHiddenStringValue(oldValue) + " to " + getStringHiddenStringValue(newValue);
  }

  /**
   * Tells null apart from empty, and otherwise prints only String.hashCode and the length, so
   * equal values can be matched across log lines without being printed.
   */
  @NonNull
  public static String getStringHiddenStringValue(@Nullable final String originalString) {
    if (originalString == null) {
      return "[null]";
    }

    if (originalString.isEmpty()) {
      return "[empty_string]";
    }

    return "[hash:" + originalString.hashCode() + ", length=" + originalString.length() + "]";
  }

  /**
   * Null and empty both give "0".
   */
  @NonNull
  public static String getStringLengthValue(@Nullable final String originalString) {
    return TextUtils.isEmpty(originalString) ? "0" : String.valueOf(originalString.length());
  }

  public static String getNetworkStateStr(@NonNull StateNetwork networkState) {
    switch (networkState) {
      case NETWORK_STATE_ONLINE:
        return NETWORK_STATE_STRING_ONLINE;
      case NETWORK_STATE_OFFLINE:
        return NETWORK_STATE_STRING_OFFLINE;
      case NETWORK_STATE_BAD_CONNECTION:
        return NETWORK_STATE_STRING_BAD;
      default:
        return NETWORK_STATE_STRING_UNKNOWN;
    }
  }

  /**
   * Every $ is removed before matching the platform WEB_URL pattern, so URLs carrying $
   * placeholders can pass. The null check comes first because nonEmpty and replace are called on
   * url.
   */
  public static boolean isValidUrl(@Nullable final String url) {
    return url != null && StringExtensions.nonEmpty(url) &&
            Patterns.WEB_URL.matcher(url.replace("$","")).matches();
  }

  /**
   * The https test runs on the original string, not on the $-stripped copy that isValidUrl
   * matched.
   */
  public static boolean isValidHttpsUrl(@Nullable final String url) {
    return isValidUrl(url) && URLUtil.isHttpsUrl(url);
  }

  /**
   * Writes action, data and each extra on its own indented line. An exception while reading extras
   * keeps the lines written so far and appends the error instead of propagating.
   */
  public static String intentToString(@Nullable final Intent intent) {
    if (intent == null) {
      return "null";
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("action: ").append(intent.getAction()).append('\n');
    stringBuilder.append("data: ").append(intent.getData()).append('\n');
    stringBuilder.append("extras: ");
    final Bundle extras = intent.getExtras();
    if (extras == null) {
      stringBuilder.append("null").append('\n');
    } else {
      try {
        for (String key : extras.keySet()) {
          stringBuilder.append('\n').append("     ").append(key).append(": ").append(extras.get(key));
        }
      } catch (Exception e) {
        stringBuilder.append("error parsing intent, error=").append(e);
      }
      stringBuilder.append('\n');
    }
    return stringBuilder.toString();
  }

  /**
   * Rejects the literal text "null" (what JSONObject.NULL prints as), as well as null and empty;
   * whitespace-only strings pass.
   */
  public static boolean isValidString(@Nullable final String str) {
    if (JSONObject.NULL.toString().equals(str)) {
      return false;
    }

    if (TextUtils.isEmpty(str)) {
      return false;
    }

    return true;
  }

  /**
   * True when there is an active network and its NetworkInfo reports it available. A missing
   * ConnectivityManager or no active network gives false.
   */
  public static boolean isNetworkConnected(@NonNull final Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();

    if (activeNetwork != null) { // connected to the internet
      return activeNetwork.isAvailable();
    } else {
      return false;
    }
  }

  /**
   * A flag argument may hold several bits, in which case each operation acts on all of them
   * together.
   */
  public static class Bitwise {

    /**
     * OR-ing a flag that is already present would not change the value, so the wasAdded check only
     * skips a no-op. For example, 0b0101 with flag 0b0110 gives 0b0111.
     */
    public static long addActionParam(long allFlags, long flag) {
      if (!wasAdded(allFlags, flag)) {
        allFlags = allFlags | flag;
      }
      return allFlags;
    }

    /**
     * Clears every bit of flag and keeps the rest: 0b0111 with flag 0b0110 gives 0b0001. Removing
     * an absent flag leaves the value unchanged.
     */
    public static long removeActionParam(long allFlags, long flag) {
      return allFlags & (~flag);
    }

    /**
     * True only when all bits of flag are set: 0b0101 with 0b0110 is false. A flag of 0 is always
     * true.
     */
    public static boolean wasAdded(long allFlags, long flag) {
      return (allFlags & flag) == flag;
    }

    /**
     * Only bits inside the fixed mask count; any other set bit is ignored.
     */
    public static boolean wasAddedAny(long allFlags) {
      long flags = 0x1111111111111111L;
      return (allFlags & flags) != 0;
    }

  }

  /**
   * Falls back to "unknown" when the package lookup fails.
   */
  @NonNull
  public static String getVersionName(@NonNull final Context context) {
    String version = "unknown";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Whole days since first install, truncated by integer division, so 47 hours gives 1. The result
   * is -1 if the package lookup fails. The divisor 1000*60*60*24 is 86,400,000, which fits in an
   * int.
   */
  public static long getInstallationAgeInDays(@NonNull final Context context) {
    final PackageManager pm = context.getPackageManager();
    long days = -1;
    try {
      final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      final long firstInstallTime = packageInfo.firstInstallTime;
      final long currentTimeMillis = System.currentTimeMillis();
      days = (currentTimeMillis - firstInstallTime) / (1000 * 60 * 60 * 24);
    } catch (PackageManager.NameNotFoundException e) {
    }

    return days;
  }

  /**
   * NaN gives 0, and infinities make the BigDecimal constructor throw NumberFormatException. new
   * BigDecimal(double) keeps the exact binary value and HALF_UP acts on it. So round(2.675, 2)
   * gives 2.67, because 2.675 is stored as slightly less than 2.675.
   */
  public static double round(@NonNull Double value, int places) {
    if (value.isNaN()) return 0;

    BigDecimal bd = new BigDecimal(value);
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  /**
   * Produces a one-line form such as "Bundle{ k => v; }" using each value's toString; an empty
   * bundle gives "Bundle{ }".
   */
  @NonNull
  public static String bundleToString(@Nullable final Bundle bundle) {
    if (bundle == null) {
      return "null";
    }
    StringBuilder stringBuilder = new StringBuilder("Bundle{");
    for (String key : bundle.keySet()) {
      stringBuilder.append(" ").append(key).append(" => ").append(bundle.get(key)).append(";");
    }
    stringBuilder.append(" }");

    return stringBuilder.toString();
  }

  /**
   * ActivityManager.isBackgroundRestricted exists only from API 28, so older devices always report
   * false.
   */
  public static boolean isBackgroundRestricted(@NonNull Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      return activityManager != null && activityManager.isBackgroundRestricted();
    }
    return false;
  }
}
