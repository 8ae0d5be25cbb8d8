/*
 * Static date helpers that each build a new SimpleDateFormat with an English locale, so month and
 * day names ignore the device language, and a Calendar in the default time zone to shift dates.
 */
package tenant.ourproperty.com.ourtenant.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: formatDate formats a Date into text and parseDate parses text into a Date.
 */
public class Utils {

    /**
     * Formats the date with the pattern, for example "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(Date date, String pattern) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /**
     * Parses the text with the pattern. Throws ParseException when the text does not match.
     */
    public static Date parseDate(String value, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
    }

    /**
     * The date that lies the given number of seconds after from.
     */
    public static Date addSecondsToDate(int seconds, Date from) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        // Calendar carries overflow into larger fields, e.g. 90 seconds after 10:59:00 gives
        // 11:00:30; negative seconds move back.
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }
}
