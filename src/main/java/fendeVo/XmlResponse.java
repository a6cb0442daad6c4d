/*
 * JAXB root object for one tester reply, whose public fields map the Eye, LinkStatus, Eeprom,
 * Bert, LinkNames, TestStatus and SubTest elements. Error holds parse failure text.
 * populatedResponse builds a sized baseline that merge then overlays with later replies. The two
 * validity checks test that a reply carries the fields later code reads.
 */
package fendeVo;

import ctModel.RunTestState;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement (name ="XmlResponse")
@XmlAccessorType ( XmlAccessType.PUBLIC_MEMBER)
public class XmlResponse {

	@XmlElement (name ="Eye")
	public List<ElementEye> Eye;

	@XmlElement (name ="LinkStatus")
	public LinkStatus linkStatus;

	@XmlElement (name ="Eeprom")
	public List<ElementEeprom> eeprom;

	@XmlElement (name ="Bert")
	public ElementBert Bert;

	// Has no annotation, but under PUBLIC_MEMBER access it is still bound as an element named
	// Error.
	public String Error;

	@XmlElement (name ="LinkNames")
	public LinkNames linkNames;
	
	@XmlJavaTypeAdapter(RunTestStateAdapter.class)
	public RunTestState TestStatus;
	
	@XmlElement (name ="SubTest")
	public List<SubTest> subTest;
	
	public boolean linkDataValid(int links) {
		boolean ok = true;
		// The size check runs first, so get(lnk) below stays in range; expecting 4 links and
		// receiving 3 gives false.
		if (linkStatus == null || linkStatus.Links == null || linkStatus.Links.linkList == null || linkStatus.Links.linkList.size() != links) {
			ok = false;
		}
		else {
			for (int lnk = 0; lnk < links; lnk++) {
				LinkItemStatus status = linkStatus.Links.linkList.get(lnk);
				if (status == null) {
					ok = false;
				}
				else if (status.Name == null || status.Status == null || status.MappedRx == null) {
					ok = false;
				}
			}
		}
		
		return ok;
	}
	
	public boolean eyeDataValid() {
		boolean ok = true;
		// Exactly one Eye element is expected, whatever the number of links or lanes.
		int links = 1;
		if (Eye == null || Eye.size() != links) {
			ok = false;
		}
		else {
			for (int lnk = 0; lnk < links; lnk++) {
				ElementEye e = Eye.get(lnk);
				if (e == null) {
					ok = false;
				}
				else if (e.Params == null || e.Link == null || e.Data == null || e.Status == null) {
					ok = false;
				}
			}
		}
		
		return ok;
	}	


	// Ports sets the eeprom count and links sets the Bert and Eye counts, so (2, 4) gives 2 eeprom
	// entries, 4 Bert links and 4 eyes; subTest starts empty.
	public static XmlResponse populatedResponse (int ports, int links) {

		XmlResponse r = new XmlResponse();

		r.TestStatus = RunTestState.IDLE;
		r.subTest = new ArrayList<SubTest>();
		r.linkStatus = LinkStatus.populatedResponse(links);
		r.Bert = new ElementBert();
		r.Bert.listLinks = new ArrayList<ElementBertLink>();
		r.Eye = new ArrayList<ElementEye>();
		r.eeprom = new ArrayList<ElementEeprom>();
		// Empty means no error, as merge sets it after a reply without one.
		r.Error = "";

		for (int p = 0; p < ports; p++) {
			r.eeprom.add(new ElementEeprom());
		}

		for (int i = 0; i<links; i++) {
			r.Bert.listLinks.add(ElementBertLink.populatedResponse());
			r.Eye.add(new ElementEye());
		}

		return r;
	}

	// A non-empty Error in the new data is copied and stops the merge, leaving every other field
	// unchanged; an empty one means no error, as in populatedResponse.
	public void merge(XmlResponse newData) {

		if (newData.Error != null && !newData.Error.isEmpty()) {
			Error = newData.Error;
			return;
		}
		else {
			Error = "";
		}

		// Empty lists count as absent, so an empty Eye list keeps the previous eyes.
		if (newData.Eye != null && newData.Eye.size() > 0) {
			this.Eye = newData.Eye;
		}
		// Present fields replace the old ones whole, by reference, with no per-link merging.
		if (newData.linkStatus != null) {
			this.linkStatus = newData.linkStatus;
		}
		if (newData.eeprom != null && newData.eeprom.size() > 0) {
			this.eeprom = newData.eeprom;
		}
		if (newData.Bert != null) {
			this.Bert = newData.Bert;
		}
		if (newData.linkNames != null) {
			this.linkNames = newData.linkNames;
		}
		if (newData.TestStatus != null) {
			this.TestStatus = newData.TestStatus;
		}
		if (newData.subTest != null && newData.subTest.size() > 0) {
			this.subTest = newData.subTest;
		}
	}
}
