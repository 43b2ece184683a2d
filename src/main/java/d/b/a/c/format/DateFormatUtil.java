/*
 * Turns a timestamp into relative text such as "5 minutes ago" using PrettyTime, measured from the
 * current time.
 */
package d.b.a.c.format;

import android.content.Context;

import org.ocpsoft.prettytime.PrettyTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date to string formatter.
 */
public class DateFormatUtil {
    private static SimpleDateFormat utcFormatter = null;

    private static Map<Long, String> staticDateCache = new HashMap();

    static {
        utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatTimestamp(Context context, long ts) {
        // ts is in milliseconds since the epoch, as Date expects.
        Date date = new Date(ts);

        return new PrettyTime().format(date);
    }
}
