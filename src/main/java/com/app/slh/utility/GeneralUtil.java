package com.app.slh.utility;

import java.util.HashMap;
import java.util.Map;

public class GeneralUtil {

    /**
     * Parses "key:value,key:value" into a map; an empty or null text gives an empty map.
     */
    public static Map<String, String> parseCSVString(String csv) {
        Map<String, String> map = new HashMap<String, String>();
        if (csv == null)
            return map;
        for (String pair : csv.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0)
                map.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
        }
        return map;
    }
}
