/*
 * Lists time units by their length in microseconds, with a symbol code and display text that are
 * identical here.
 */
package com.elsano.utils;

public enum TimeUnits {

    MICROSECONDS("µS", "µS", 1L),
    MILLISECONDS("mS", "mS", 1_000L),
    SECONDS("S", "S", 1_000_000L);

    private final String code;
    private final String text;
    /**
     * Microseconds per unit, so n units is n × usOrder microseconds; for example, 3 S is 3,000,000
     * µS.
     */
    private final long usOrder;

    TimeUnits(String symbol, String text, long usOrder) {
        this.code = symbol;
        this.text = text;
        this.usOrder = usOrder;
    }

    public String getCode() {return code;}
    public String getText() { return text; }
    public long getUsOrder() { return usOrder; }

    public static TimeUnits getByCode(String str) {
        // The match is exact and case-sensitive, so "s" or "us" return null.
        for(TimeUnits tu : values()) {
            if(tu.code.equals(str)) return tu;
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
