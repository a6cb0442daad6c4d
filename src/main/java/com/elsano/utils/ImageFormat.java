/*
 * Lists the supported image file formats, each with a lower-case extension code and a full name.
 */
package com.elsano.utils;

import java.util.ArrayList;
import java.util.EnumSet;

public enum ImageFormat {
    JPG("jpg", "Joint Photographic Experts Group"),
    PNG("png", "Portable Network Graphics");

    private String code;
    private String text;


    ImageFormat(String symbol, String text) {
        this.code = symbol;
        this.text = text;
    }

    public String getCode() {return code;}
    public String getText() { return text; }


    // Lookup by code
    public static ImageFormat getByCode(String code) {
        // Lookup compares exactly, so "JPG" or "jpeg" return null; only "jpg" and "png" match.
        for(ImageFormat tu : values()) {
            if(tu.code.equals(code)) return tu;
        }
        return null;
    }

    public static ArrayList<String> getAllAsStringList() {
        ArrayList<String> retVal = new ArrayList<>();
        for (ImageFormat m : EnumSet.allOf(ImageFormat.class)) {
            retVal.add(m.toString());
        }
        return retVal;
    }

    @Override
    public String toString() {
        // Returning the code means getAllAsStringList yields "jpg" and "png", strings that
        // getByCode maps back to the constants.
        return code;
    }
}
