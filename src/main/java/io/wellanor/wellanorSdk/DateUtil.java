package io.wellanor.wellanorSdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Message timestamps: UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", the fraction being milliseconds, as
 * the SDK writes them. Parsing reads all the fraction's digits as milliseconds, so "000123", the
 * milliseconds zero-padded to six digits, reads as 123 ms too.
 */
public final class DateUtil {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtil() {
    }

    static long parse(String timestamp) {
        if (timestamp == null) {
            return 0L;
        }
        try {
            return newDateFormat().parse(timestamp).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    static String format(long timestamp) {
        return newDateFormat().format(new Date(timestamp));
    }

    private static SimpleDateFormat newDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
