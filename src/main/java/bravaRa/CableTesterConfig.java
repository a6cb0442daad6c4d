/*
 * Loads the tester's version number, minimum FPGA revision and per-part minimum firmware revisions
 * once, from the classpath XML resource read with Guava and unmarshalled by JAXB. get() builds the
 * single shared instance on first call. If JAXB or reading fails, the stack trace is printed and
 * the version stays empty with FPGA revision 0.
 */
package bravaRa;

import ElsanoLogging.ElsanoLoggerInterface;

import com.google.common.io.Resources;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class CableTesterConfig implements ElsanoLoggerInterface {
    private static CableTesterConfig master = null;

    private final HashMap<String, Float> minimumFirmwareRev;
    private final float minimumFpgaRev;
    private final String versionNumber;

    public String getVersionNumber() {
        return versionNumber;
    }

    /**
     * Returns the map itself rather than a copy.
     */
    public HashMap<String, Float> getMinimumFirmwareRev() {
        return minimumFirmwareRev;
    }

    public double getMinimumFpgaRev() {
        return minimumFpgaRev;
    }

    private CableTesterConfig()
    {
        URL property = getClass().getResource("/config/ctsproperties.xml");
        String vNumber = "";
        // This local shadows the final field, so the field is assigned exactly once after the try,
        // whether or not parsing succeeds.
        float minimumFpgaRev = 0;
        minimumFirmwareRev = new HashMap<>();
        try {


            //load properties xml
            String propertyFile = Resources.toString(property, StandardCharsets.UTF_8);

            JAXBContext jaxbContext = JAXBContext.newInstance(CableTesterProperties.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();


            StringReader reader = new StringReader(propertyFile);
            CableTesterProperties config = (CableTesterProperties) jaxbUnmarshaller.unmarshal(reader);


            for(MinimumFirmwareRev rev : config.firmwareRev)
            {
                // The map is keyed by part number, so when a part number repeats, the later entry
                // replaces the earlier one.
                minimumFirmwareRev.put(rev.PartNumber, rev.Revision);
            }

            vNumber = config.versionNumber;
            minimumFpgaRev = config.MinimumFpgaRev;

        } catch (JAXBException e) {
            e.printStackTrace();

        } catch (IOException e1) {
            e1.printStackTrace();

        }
        this.minimumFpgaRev = minimumFpgaRev;
        this.versionNumber = vNumber;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static CableTesterConfig get()
    {
        if(master == null)
            master = new CableTesterConfig();
        return master;
    }
}
