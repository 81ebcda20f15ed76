package com.app.slh.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateConverter {

    /**
     * The wire format of dates sent to and read from the web API: UTC to the second.
     */
    public static SimpleDateFormat getJSONDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date getCurrentUTCDate() {
        return new Date();
    }

    /**
     * Parses a date of the web API; a fraction of a second or a zone suffix is ignored.
     */
    public static Date fromJSONString(String json) throws ParseException {
        return getJSONDateFormat().parse(json.length() > 19 ? json.substring(0, 19) : json);
    }
}
