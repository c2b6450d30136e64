/*
 * A harness design with its own part number field and a set of derivative designs for which it
 * becomes the parent. This partnumber is separate from the inherited part number, and both can
 * show in toString.
 */
package base.localmodel;

import com.mentor.chs.api.IXDesign;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class HarnessDesign extends Design {
	private String partnumber = "";
	private Set<DerivativeHarnessDesign>derivatives = new HashSet<DerivativeHarnessDesign>();
	public HarnessDesign(String id, String name, String revision,String description,String partnumber) {
		// The fixed type string resolves the design type to Harness.
		super(id, name, revision,description,"harnessdesign");
		this.partnumber = partnumber;
	}
	public HarnessDesign(String id, String name, String revision,String description,String partnumber,String baseId) {
		super(id, name, revision,description,"harnessdesign",baseId);
		this.partnumber = partnumber;
	}
	public HarnessDesign(IXDesign design) {
		super(design);
	}
	public HarnessDesign(Element node) {
		super(node);
	}
	public String getPartnumber() {
		return partnumber;
	}
	public void setPartnumber(String partnumber) {
		this.partnumber = partnumber;
	}
	public void addDerivative(DerivativeHarnessDesign design) {
		// Adding also makes this design the derivative's parent.
		derivatives.add(design);
		design.setParent(this);
	}
	public Set<DerivativeHarnessDesign> getDerivatives() {
		return this.derivatives;
	}
	@Override
	public String toString() {
		// With an empty inherited part number, name H1, revision A, description Main and
		// partnumber P7 give "H1:A:Main:P7".
		return super.toString()+":"+partnumber;
	}
}
