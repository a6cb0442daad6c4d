/*
 * Splits a unit string such as "mV" into an SI prefix and a base unit, then derives prefixed
 * labels for larger magnitudes and builds UnitsFormatRecord lists whose divisors rise by 1000 per
 * step. Constructors fix the starting prefix through init or initFrom, and getUnitsList reads that
 * state to produce records. A caller that stores a list with setUnitsList can then cycle through
 * it with incUnitsListIdx and decUnitsListIdx.
 */
package com.elsano.utils;

import java.util.ArrayList;

public class ScalableUnits {
    /**
     * Adjacent entries differ by a factor of 1000, and index 4, the empty string, is the
     * unprefixed unit.
     */
    static final String[] unitModifiers = new String[] { "p", "n", "u", "m", "", "k", "M", "G" };
    private String units = "";
    private String shortUnits = "";
    private boolean isCalculatedValue = false;
    private double maxDivisor = 1.0;
    private ArrayList<UnitsFormatRecord> unitsList;
    private int unitsListIdx = 0;
    private boolean usePrefixStr = true;


    private String unitsBase;
    /**
     * Index of the starting prefix in unitModifiers; prefix lookups add a step count to it.
     */
    private int initialUnitsModifierIdx;
    private String initialUnitsModifier;


    public ScalableUnits() {
        init("?");
    }

    public ScalableUnits(String baseUnits) {
        init(baseUnits);
    }

    public ScalableUnits(String baseUnits, double maxDivisor) {
        setMaxDivisor(maxDivisor);
        // A divisor of 1 or less also clears the prefix-string flag.
        if (maxDivisor <= 1.0) {
            setUsePrefixStr(false);
        }
        init(baseUnits);
    }

    public ScalableUnits(String baseUnits, boolean isCalculatedValue) {
        setCalculatedValue(isCalculatedValue);
        init(baseUnits);
    }

    public ScalableUnits(String baseUnits, double maxDivisor,  boolean isCalculatedValue) {
        setCalculatedValue(isCalculatedValue);
        setMaxDivisor(maxDivisor);
        if (maxDivisor <= 1.0) {
            setUsePrefixStr(false);
        }
        init(baseUnits);
    }

    public ScalableUnits(ScalableUnits scalableUnits) {
        initFrom(scalableUnits);
    }

    public ScalableUnits(ScalableUnits scalableUnits, boolean isCalculatedValue) {
        initFrom(scalableUnits);
        setCalculatedValue(isCalculatedValue);

    }

    /**
     * Copies the parsed prefix state directly instead of re-parsing the units string, so
     * forceBaseUnits results carry over; the units list and its index are not copied.
     */
    private void initFrom(ScalableUnits scalableUnits) {
        setUnits(scalableUnits.getUnits());
        setShortUnits(scalableUnits.getShortUnits());
        setMaxDivisor(scalableUnits.getMaxDivisor());
        unitsBase = scalableUnits.unitsBase;
        initialUnitsModifierIdx = scalableUnits.initialUnitsModifierIdx;
        initialUnitsModifier = scalableUnits.initialUnitsModifier;
        setCalculatedValue(scalableUnits.isCalculatedValue());
        setUsePrefixStr(scalableUnits.isUsePrefixStr());
    }

    private void init(String baseUnits) {
        setUnits(baseUnits);
        // Parsing must follow setUnits because it reads the stored string; the default "?" gives
        // base "?" with no prefix.
        setBaseUnits(getUnits());
    }

    public void setBaseUnits(String units) {
        // first character of a multi-character unit is taken as its prefix
        initialUnitsModifier = "";
        // Example: "mV" gives prefix "m", base "V" and index 3, while "V" gives an empty prefix
        // and index 4. A first character not in the table leaves the index at 8, the table length.
        if (units.length() > 1) {
            initialUnitsModifier = units.substring(0,1);
            unitsBase = units.substring(1);
        } else {
            unitsBase = units;
        }

        initialUnitsModifierIdx = 0;
        while ((initialUnitsModifierIdx < unitModifiers.length) && (!unitModifiers[initialUnitsModifierIdx].equals(initialUnitsModifier))) {
            initialUnitsModifierIdx++;
        }
    }

    private int getUnitModifier(double scaleFactor) {
        int unitModifier = 0;
        // Returns how many 1000-steps the value spans, capped at 5; values below 1000, including
        // negatives, give 0. Example: 2.5E6 gives 2.
        if (scaleFactor >= 1E15) {
            unitModifier = 5;
        } else if (scaleFactor >= 1E12) {
            unitModifier = 4;
        } else if (scaleFactor >= 1E9) {
            unitModifier = 3;
        } else if (scaleFactor >= 1E6) {
            unitModifier = 2;
        } else if (scaleFactor >= 1E3) {
            unitModifier = 1;
        }
        return unitModifier;
    }

    private String getUnitsModifierString(int unitModifier) {
        String retVal = "?";
        // Example: with "V" at index 4, a step of 2 gives "M"; a sum past the end of the table
        // gives "?".
        if ((initialUnitsModifierIdx + unitModifier) < unitModifiers.length) {
            retVal = unitModifiers[initialUnitsModifierIdx + unitModifier];
        }
        return retVal;
    }

    public String getUnitsStringFor(int unitModifier) {
        if (unitModifier != 0) {
            String modifier = getUnitsModifierString(unitModifier);
            return modifier + unitsBase;
        } else {
            return initialUnitsModifier + unitsBase;
        }
    }


    public String getUnitsStringFor(double value) {
        // Example: with "mV", 2.5E6 gives step 2, index 5 and the label "kV".
        int unitModifier = getUnitModifier(value);

        if (unitModifier != 0) {
            String modifier = getUnitsModifierString(unitModifier);
            return modifier + unitsBase;
        } else {
            return initialUnitsModifier + unitsBase;
        }
    }


    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getShortUnits() {
        return shortUnits;
    }

    public void setShortUnits(String shortUnits) {
        this.shortUnits = shortUnits;
    }


    public void forceBaseUnits(String baseUnitsStr) {
        setUnits(baseUnitsStr);
        // The reset clears unitsBase, so it must run before the assignment below. The whole
        // string, e.g. "Hz", then becomes an unprefixed base at index 4.
        resetInitialUnitsModifier();
        unitsBase = baseUnitsStr;
    }

    private void resetInitialUnitsModifier() {
        initialUnitsModifierIdx = 0;
        for (String s: unitModifiers){
            if (s.isEmpty()) {
                break;
            }
            initialUnitsModifierIdx++;
        }
        initialUnitsModifier = "";
        unitsBase = "";
    }



    // Not implemented; always returns null
    public ScalableUnits copy() {
        return null;
    }

    public boolean isCalculatedValue() {
        return isCalculatedValue;
    }

    public void setCalculatedValue(boolean calculatedValue) {
        isCalculatedValue = calculatedValue;
    }

    /**
     * Builds one record per 1000-step from the starting prefix while the divisor stays within
     * maxDivisor and the table has entries. Example: base "V" with 1E9 gives V/1, kV/1000, MV/1E6
     * and GV/1E9.
     */
    public ArrayList<UnitsFormatRecord> getUnitsList(double maxDivisor) {
        ArrayList<UnitsFormatRecord> retVal = new ArrayList<>();
        double divisor = 1.0;
        int modifierIdx = initialUnitsModifierIdx;
        String formatStr;
        if (isCalculatedValue()) {
            formatStr = "0.000";
        } else {
            formatStr = "0";
        }

        while ((divisor <= maxDivisor)) {
            UnitsFormatRecord ufr = null;
            if (modifierIdx >= unitModifiers.length) {
                break;
            } else {
                ufr = new UnitsFormatRecord(unitModifiers[modifierIdx] + unitsBase, divisor, formatStr);
                // Measured values get a whole-number pattern only at divisor 1; later records, and
                // every record for calculated values, use three decimals.
                if ((divisor == 1.0) && (!isCalculatedValue())) {
                    formatStr = "0.000";
                }
            }
            retVal.add(ufr);
            divisor *= 1000;
            modifierIdx++;
        }
        return retVal;
    }

    public ArrayList<UnitsFormatRecord> getUnitsList() {
        // A maxDivisor of 0 or 1 falls back to 1E9, giving up to four records.
        if (maxDivisor != 0.0) {
            if (maxDivisor == 1.0) {
                return getUnitsList(1E9);
            } else {
                return getUnitsList(maxDivisor);
            }
        } else {
            return getUnitsList(1E9);
        }
    }

    public double getMaxDivisor() {
        return maxDivisor;
    }

    public void setMaxDivisor(double maxDivisor) {
        this.maxDivisor = maxDivisor;
    }

    public void setUnitsList(ArrayList<UnitsFormatRecord> unitsList) {
        this.unitsList = unitsList;
    }

    public int getUnitsListIdx() {
        return unitsListIdx;
    }

    public void setUnitsListIdx(int unitsListIdx) {
        this.unitsListIdx = unitsListIdx;
    }

    public void incUnitsListIdx() {
        unitsListIdx++;
        // Both index methods read unitsList, so setUnitsList must come first. Example with three
        // records: 2 increments and wraps to 0, and 0 decrements and wraps to 2.
        if (unitsListIdx >= unitsList.size()) {
            unitsListIdx = 0;
        }
    }

    public void decUnitsListIdx() {
        unitsListIdx--;
        if (unitsListIdx < 0) {
            unitsListIdx = unitsList.size()-1;
        }
    }

    public void setUsePrefixStr(boolean usePrefixStr) {
        this.usePrefixStr = usePrefixStr;
    }

    public boolean isUsePrefixStr() {
        return usePrefixStr;
    }
}
