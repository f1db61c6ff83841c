/*
 * Parses text with a given pattern and turns the checked ParseException into an unchecked
 * IllegalArgumentException that keeps the cause.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Parses the text with the pattern.
     */
    public static Date dateFomat(String text, String pattern) {
        try {
            // A new formatter is built on every call because SimpleDateFormat instances are not
            // thread-safe.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
