/*
 * Tests XML reply parsing and merging into a held state. Unmarshalling trims strings and maps an
 * unknown status to UNDEFINED. Merge takes what the reply carries and keeps the rest. A reply that
 * fails to parse carries an Error, and merging it changes only Error. An empty Links element is
 * not valid link data.
 */
package fendeVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ctModel.RunTestState;

import org.junit.jupiter.api.Test;

class XmlResponseTest {

	@Test
	void unmarshalCleansStringsAndMergeKeepsEarlierValues() {
		XmlResponse r = ResponseFactory.unmarshalResponse("<XmlResponse><TestStatus>RUNNING</TestStatus>"
				+ "<SubTest><TestName>  EEPROM\t</TestName><TestStatus>COMPLETE</TestStatus><TestResult>PASSED</TestResult></SubTest>"
				+ "<SubTest><TestName>BERT</TestName><TestStatus>bogus</TestStatus></SubTest></XmlResponse>");
		assertEquals("EEPROM", r.subTest.get(0).TestName);
		assertEquals(SubTestStatus.UNDEFINED, r.subTest.get(1).TestStatus);

		XmlResponse state = XmlResponse.populatedResponse(2, 8);
		ElementBert bert = state.Bert;
		state.merge(r);
		assertEquals(RunTestState.RUNNING, state.TestStatus);
		// Two sub-tests after the merge, the same count as the reply carries.
		assertEquals(2, state.subTest.size());
		// assertSame checks identity: the state still holds the very same Bert object, not merely
		// an equal one.
		assertSame(bert, state.Bert, "fields the reply lacks keep their values");

		// Text that is not XML still yields a response object rather than an exception, with the
		// failure in Error.
		XmlResponse failed = ResponseFactory.unmarshalResponse("not xml");
		assertNotNull(failed.Error);
		state.merge(failed);
		assertEquals(failed.Error, state.Error);
		assertEquals(RunTestState.RUNNING, state.TestStatus, "an error reply changes nothing else");

		assertTrue(state.linkStatus.getSidebandMapping().isEmpty(), "a populated state has no sidebands");
		XmlResponse noLinks = ResponseFactory.unmarshalResponse("<XmlResponse><LinkStatus><Links/></LinkStatus></XmlResponse>");
		assertFalse(noLinks.linkDataValid(8), "a Links element with no Link is not valid link data");
	}
}
