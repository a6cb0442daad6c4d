/*
 * Keeps one port's raw EEPROM bytes beside a decoded view, which starts as a dummy decode, and
 * formats those bytes as a hex dump.
 */
package ctModel;

import fendeVo.ElementEepromDecode;

public class EepromData {
    protected int[] data;
    public ElementEepromDecode decode = ElementEepromDecode.dummyDecode();
    
    public ElementEepromDecode getDecode() {
    	return decode;
    }
    public void setDecode(ElementEepromDecode decode) {
    	this.decode = decode;
    }
    
    public int[] getData() {
        return data;
    }
    
    /**
     * Stores a copy, so later changes to the caller's array are not seen here.
     */
    public void setData(int[] newData) {
        this.data=newData.clone();
    }
    
    /**
     * setData must have run first. With 16 bytes per line and 4 per group, each line starts with
     * an offset such as "0010 | " followed by four groups split by " | "; a partial last line
     * still ends with a newline.
     */
    public String formatString(int bytesPerLine, int bytesPerGroup) {
        StringBuilder dt = new StringBuilder();
        int ptr = 0;
        while (ptr<data.length) {
            if (ptr%bytesPerLine==0) {
                dt.append(String.format("%04x | ",ptr));
            }
            dt.append(String.format("%02x",(data[ptr++])));
            if ((ptr%bytesPerGroup)==0){
                dt.append(" | ");
            }
            if ((ptr%bytesPerLine)==0) dt.append(String.format("%n"));
        }
        if ((ptr%bytesPerLine)!=0) {
            dt.append(String.format("%n"));
        }
        return dt.toString();
    }
}
