package evlaria.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.TimeZone;

/**
 * Server times are ISO-8601 strings, e.g. "2024-05-01T08:30:00.000Z". The models keep some of them
 * "adjusted": rewritten so that their clock reads the device's local time while still ending in
 * "Z" (see {@link #AdjustTZForServerTimeString}). {@link #getDateAsServerFormat} writes that same
 * adjusted form, so adjusted strings compare with each other as text in time order, and parsing
 * one then subtracting {@link #getTimeZoneDifferenceInMillis()} gives the real epoch time.
 */
public final class TimeUtil {

    /** Adjusted and server strings are written in this fixed-width form, in UTC. */
    private static final DateTimeFormatter SERVER_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Reads ISO date-times with optional fraction and "Z", "+02:00" or "+0200"; none means UTC. */
    private static final DateTimeFormatter SERVER_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    private static final DateTimeFormatter LOG_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Nullable
    private static volatile Context appContext;

    private TimeUtil() {
    }

    /** Keeps the application context, whose 12/24-hour and locale settings the readable formats follow. */
    public static void init(@NonNull Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Epoch millis of a server date string; 0 when it is empty, "null" or unparsable. */
    public static long getTimeFromServerDateString(@Nullable String date) {
        Long time = parse(date);
        return time == null ? 0 : time;
    }

    /** As {@link #getTimeFromServerDateString}, for strings with a numeric zone such as "+0000". */
    public static long getTimeFromServerDateStringUsingFullZFormat(@Nullable String date) {
        return getTimeFromServerDateString(date);
    }

    /** Parses a server or adjusted string; throws ParseException when it is not one. */
    @NonNull
    public static Date getDateFromFormattedDateString(@Nullable String date) throws ParseException {
        Long time = parse(date);
        if (time == null) {
            throw new ParseException("unparsable date: " + date, 0);
        }
        return new Date(time);
    }

    /** The device's current offset from UTC, e.g. 7200000 at UTC+2. */
    public static long getTimeZoneDifferenceInMillis() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /** Epoch millis in the adjusted form: local clock time followed by "Z". */
    @NonNull
    public static String getDateAsServerFormat(long millis) {
        return SERVER_FORMAT.format(Instant.ofEpochMilli(millis + getTimeZoneDifferenceInMillis()));
    }

    /** Epoch millis as a true UTC server string, for times sent to the server. */
    @NonNull
    public static String getServerFriendlyTimeString(long millis) {
        return SERVER_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    /** A UTC server string rewritten in the adjusted form; "" when empty or unparsable. */
    @NonNull
    public static String AdjustTZForServerTimeString(@Nullable String serverDate) {
        Long time = parse(serverDate);
        return time == null ? "" : getDateAsServerFormat(time);
    }

    /**
     * Takes a string made by {@link #getDateAsServerFormat} from a time read out of an adjusted
     * string (so shifted twice) and takes one zone difference off, giving the adjusted form again.
     */
    @NonNull
    public static String addTZDifferenceForServerTimeString(@Nullable String date) {
        Long time = parse(date);
        return time == null ? "" : SERVER_FORMAT.format(Instant.ofEpochMilli(time - getTimeZoneDifferenceInMillis()));
    }

    /** The clock time of an adjusted string, e.g. "14:05" (or "2:05 PM"); "" when empty or unparsable. */
    @NonNull
    public static String getReadableDateFormatMinutes(@Nullable String adjustedDate) {
        Long time = parse(adjustedDate);
        if (time == null) {
            return "";
        }
        Context context = appContext;
        boolean is24Hour = context == null || android.text.format.DateFormat.is24HourFormat(context);
        return DateTimeFormatter.ofPattern(is24Hour ? "HH:mm" : "h:mm a")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(time));
    }

    /** Epoch millis as the device's short date and time, e.g. "5/1/24 2:05 PM". */
    @NonNull
    public static String getLocalizedDateAndTimeFormat(long millis) {
        Context context = appContext;
        Date date = new Date(millis);
        if (context == null) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        }
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /** Epoch millis as local "yyyy-MM-dd HH:mm:ss.SSS" for log lines. */
    @NonNull
    public static String getTimeForLog(long millis) {
        return LOG_FORMAT.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }

    @Nullable
    private static Long parse(@Nullable String date) {
        if (date == null || date.isEmpty() || "null".equals(date)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(date.trim(), SERVER_PARSER).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
