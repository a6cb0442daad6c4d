package fendeVo;

import ElsanoLogging.ElsanoLoggerInterface;

import ctModel.EyeData;

import java.io.StringReader;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResponseFactory {

	//convert through XML libraries direct from the string
	public static XmlResponse unmarshalResponse(String xmlData) {

		// Stays null only if unmarshal itself returns null; either path below sets it otherwise.
		XmlResponse response = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XmlResponse.class);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(xmlData);
			//no DTDs or external entities in the parsed response
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// External entities and DTDs are switched off before the reader is created, since the
			// factory only applies them to readers made after they are set.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);
			response = (XmlResponse) jaxbUnmarshaller.unmarshal(xsr);
		}
		catch (JAXBException | XMLStreamException e) {
			//on error, populate the response, but record error message so that it can be used through entire process
			response = new XmlResponse();
			// Errors are carried in the Error field rather than thrown, so callers must check
			// Error before using the other fields, which are all null here.
			response.Error = e.toString();
			ElsanoLoggerInterface.logToDefault("ResponseFactory", Level.WARNING, e.toString());
		}
		return response;

	}

	public static EyeData createEyeData(String xmlResponse) {
		XmlResponse xmlEyeData = unmarshalResponse(xmlResponse);
		
		// Uses only the first Eye element; a failed parse gives no eye data, while an empty list has
		// no index 0 and throws here.
		if (xmlEyeData.Error != null) return null;
		return xmlEyeData.Eye.get(0).toEyeData();
	}
}
