package bravaRa;

/**
 * The enumeration of possible commands sent to set the device automation options
 */
public enum AutoOptions {
    /**
     * Each constant pairs the device command string with the menu text; the declaration order is
     * the order values() returns them in.
     */
    optAutoEnable("AUTO:ENABLE", "Enable automatic test start on cable insertion"),
    optAutoMap("AUTO:MAP:ENABLE", "Enable automatic lane mapping"),
    optAutoTrain("AUTO:TRAIN:ENABLE", "Enable link training"),
    optAutoEedecode("AUTO:EEDECODE:ENABLE", "Set test speed from decoded EEPROM value"),
    optAutoEyescan("AUTO:EYESCAN:ENABLE", "Enable running eye scan"),
    optAutoEyeheight("AUTO:EYEHEIGHT:ENABLE", "Enable eye height measurement"),
    optAutoBert("AUTO:BERT:ENABLE", "Enable BERT measurement");

    /**
     * Both fields are fixed at construction, so the command text cannot change at run time.
     */
    private final String command;
    private final String desc;

    /**
     * Creates a new AutoOptions entry
     * @param cmd The command passed to set this option
     * @param d The description to display in the menu
     */
    AutoOptions(String cmd, String d)
    {
        command = cmd;
        desc = d;
    }

    /**
     * Gets the command corresponding to this entry
     * @return The command to set this automation option
     */
    public String getCommand() {
        return command;
    }

    /**
     * The description of this item to be shown in the menu
     * @return The description of this item
     */
    public String getDescription() {
        return desc;
    }
}
