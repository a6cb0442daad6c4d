/*
 * Pairs a unit label with a divisor and number pattern so a raw value can be shown in that unit;
 * ScalableUnits builds one record per prefix step.
 */
package com.elsano.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class UnitsFormatRecord {
    public String units;
    public double divisor;
    public String formatString;
    public DecimalFormat decimalFormat;
    public final DecimalFormat sciNotation = new DecimalFormat("0.0##E0");
    /**
     * Taken once from the default locale, the locale the pattern formatters also use, so the zero
     * check below matches their output.
     */
    public static char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

    public UnitsFormatRecord(String units, double divisor, String formatString) {
        this.units = units;
        this.divisor = divisor;
        this.formatString = formatString;
        this.decimalFormat = new DecimalFormat(formatString);
    }

    public String format(double value) {
        double d = value / divisor;
        String retVal = decimalFormat.format(d);

        // non-zero values that round to zero are shown in scientific notation
        if (d != 0.0) {
            // Example: 0.0004 with pattern "0.000" formats as 0.000, so it is shown as 4.0E-4
            // instead. Under pattern "0" no string matches, and a tiny value stays "0".
            if (retVal.equals("0" + decimalSeparator + "000")) {
                retVal = sciNotation.format(d);
            }
        }
        return retVal;
    }
}
