package com.app.slh.utility;

import com.app.slh.helpers.DateConverter;

import java.util.Date;

public class TimeUtil {

    public static String getJSonDateTime(Date date) {
        return DateConverter.getJSONDateFormat().format(date);
    }

    /**
     * A duration in seconds as M:SS, or H:MM:SS from an hour on.
     */
    public static String convertTimeToString(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        return String.format("%d:%02d", minutes, secs);
    }
}
