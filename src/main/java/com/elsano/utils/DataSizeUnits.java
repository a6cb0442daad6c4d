/*
 * Lists the binary size units, each with a code, a display text and the byte count it stands for.
 * Each multiplier is 1024 times the previous one, and DataSize tests them from TB downward to
 * choose a unit.
 */
package com.elsano.utils;

import java.util.ArrayList;
import java.util.EnumSet;

public enum DataSizeUnits {
    KB("KB", "KB", 1024L),
    MB("MB", "MB", 1048576L),
    GB("GB", "GB", 1073741824L),
    TB("TB", "TB", 1099511627776L);

    private long multiplier;
    private String code;
    private String text;


    DataSizeUnits(String symbol, String text, long multiplier) {
        this.code = symbol;
        this.text = text;
        this.multiplier = multiplier;
    }

    public String getCode() {return code;}
    public String getText() { return text; }

    public long getMultiplier() {
        return multiplier;
    }

    // Lookup by code
    public static DataSizeUnits getByCode(String code) {
        // Matching is exact and case-sensitive against the code, and an unmatched code returns
        // null.
        for(DataSizeUnits tu : values()) {
            if(tu.code.equals(code)) return tu;
        }
        return null;
    }

    public static ArrayList<String> getAllAsStringList() {
        ArrayList<String> retVal = new ArrayList<>();
        for (DataSizeUnits m : EnumSet.allOf(DataSizeUnits.class)) {
            // toString returns the display text, so the list holds texts rather than codes, though
            // for these units the two are equal.
            retVal.add(m.toString());
        }
        return retVal;
    }

    @Override
    public String toString() {
        return text;
    }
}
