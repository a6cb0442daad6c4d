/*
 * Converts a byte count into the largest of KB, MB, GB or TB that the count strictly exceeds. It
 * keeps the scaled value, the unit name and a three-decimal string. A static helper converts a
 * value and unit code back to bytes.
 */
package com.elsano.utils;

import java.text.DecimalFormat;

public class DataSize {
    public double rawValue;
    public double value;
    public String units;
    private final DecimalFormat df = new DecimalFormat("0.000");
    public String valueStr;


    public DataSize(long byteSize) {
        // Comparisons are strict, so exactly 1073741824 bytes falls to the MB branch and reads
        // 1024.000 MB. Counts up to 1048576 bytes, including 0, are shown in KB.
        if (byteSize > DataSizeUnits.TB.getMultiplier()) {
            value = (double)byteSize/DataSizeUnits.TB.getMultiplier();
            units = DataSizeUnits.TB.name();
        } else if (byteSize > DataSizeUnits.GB.getMultiplier()) {
            value = (double)byteSize/DataSizeUnits.GB.getMultiplier();
            units = DataSizeUnits.GB.name();
        } else if (byteSize > DataSizeUnits.MB.getMultiplier()) {
            value = (double)byteSize/DataSizeUnits.MB.getMultiplier();
            units = DataSizeUnits.MB.name();
        } else {
            value = (double)byteSize/DataSizeUnits.KB.getMultiplier();
            units = DataSizeUnits.KB.name();
        }
        valueStr = df.format(value);
    }

    public static double getRawValue(double value, String units) {
        DataSizeUnits dsu = DataSizeUnits.getByCode(units);
        // Example: 1.5 with "MB" gives 1.5 × 1048576 = 1572864.0 bytes.
        return value * dsu.getMultiplier();
    }
}
