/*
 * JAXB binding target for the root element; PUBLIC_MEMBER maps each public field to an element,
 * and each MinimumFirmwareRev element adds one list entry.
 */
package bravaRa;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CableTesterProperties")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CableTesterProperties {

    public String versionNumber;

    @XmlElement(name="MinimumFirmwareRev")
    public List<MinimumFirmwareRev> firmwareRev;

    public float MinimumFpgaRev;
}
