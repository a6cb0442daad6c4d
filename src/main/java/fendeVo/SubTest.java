/*
 * One subtest entry of a reply: the name and error text pass through StringCleaner, and status and
 * result through adapters that turn unrecognized text into UNDEFINED.
 */
package fendeVo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType ( XmlAccessType.PUBLIC_MEMBER)
public class SubTest implements Cloneable {

	@XmlJavaTypeAdapter(StringCleaner.class)
	public String TestName;
	
	@XmlJavaTypeAdapter(SubTestStatusAdapter.class)
	public SubTestStatus TestStatus;
	
	@XmlJavaTypeAdapter(SubTestResultAdapter.class)
	public SubTestResult TestResult;
	
	@XmlJavaTypeAdapter(StringCleaner.class)
	public String TestError;

    @Override
    public Object clone(){
    	SubTest copy = new SubTest();
        copy.TestName = TestName;
        copy.TestStatus = TestStatus;
        copy.TestResult = TestResult;
        copy.TestError = TestError;
        return copy;
    }
}
