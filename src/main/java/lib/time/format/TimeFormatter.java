package lib.time.format;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Formats a date relative to now, e.g. "5 minutes ago".
 */
public class TimeFormatter {

    public String format(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }
}
