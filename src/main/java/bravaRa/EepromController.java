package bravaRa;


import ctModel.EepromData;
import ctModel.EventFlags;

import java.util.Map;

import javafx.scene.control.TextArea;

/**
 * Helper class to control the EEPROM text entry field, showing the last EEPROM dump
 */
public class EepromController extends ModelListener {
    private TextArea eepromTextArea;
    /**
     * Sixteen hex digits per group and four groups per line.
     */
    private static final int bytesPerGroup = 8;
    private static final int bytesPerLine = 32;

    /**
     * Creates a new instance of EepromController
     * @param target The text area in which to show the result of any EEPROM dumps
     */
    public EepromController( TextArea target) {
        super(EventFlags.Complete);

        eepromTextArea = target;
    }

    /**
     * Updates the target text area with the currently loaded EEPROM data from the model (if avaliable)
     * This should be called when a new EEPROM dump is done, or the model changes.
     */
    public void update() {
        eepromTextArea.clear();

        StringBuffer dt = new StringBuffer();
        int ee = 0;

        // Numbering counts every slot, present or not, so EEPROM numbers keep their slot position.
        for( EepromData ed: getModel().eepromData)
        {
            // Null data marks an absent EEPROM; its decode list is not read.
            if( ed.getData() == null)
            {
                dt.append(String.format("=== EEPROM #%d NOT PRESENT ===%n%n", ee++));
            }
            else
            {
                dt.append(String.format("EEPROM #%d%n", ee++));
                dt.append(String.format("=========%n"));

                for( Map.Entry<String, String> ep: ed.decode.getByName().entrySet())
                {
                    dt.append(String.format("%-14s %s%n", ep.getKey(), ep.getValue()));
                }


                int ptr = 0;


                final int data[] = ed.getData();
                while (ptr < data.length)
                {
                    if ((ptr % bytesPerLine) == 0)
                    {
                        // Each line starts with the byte offset in hex, for example "0020 | " for
                        // byte 32.
                        dt.append(String.format("%04x | ", ptr));
                    }
                    // Each value is printed as two hex digits, so entries are expected to lie in 0
                    // to 255.
                    dt.append(String.format("%02x", data[ptr++]));

                    if ((ptr % bytesPerGroup) == 0)
                    {
                        dt.append(" | ");
                    }

                    if ((ptr % bytesPerLine) == 0)
                    {
                        dt.append(String.format("%n"));
                    }
                }

                // Closes a final partial line; a full last line already ended with a newline.
                if ((ptr % bytesPerLine) != 0)
                {
                    dt.append(String.format("%n"));
                }
            }
        }

        eepromTextArea.setText(dt.toString());
    }

    /**
     * Update the store EEPROM data, so the latest content is now shown
     */
    @Override
    public void run() {
        // Events arriving with no model loaded are ignored.
        if( getModel() == null)
        {
            //Nothing else to do
        }
        else
            update();
    }
}
