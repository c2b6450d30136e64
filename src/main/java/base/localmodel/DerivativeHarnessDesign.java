/*
 * A harness design that can point back to the harness design it derives from; the link stays null
 * until HarnessDesign.addDerivative or setParent sets it, and every constructor just passes
 * through to HarnessDesign.
 */
package base.localmodel;

import com.mentor.chs.api.IXDesign;

import org.w3c.dom.Element;

public class DerivativeHarnessDesign extends HarnessDesign {
	private HarnessDesign parent = null;
	public DerivativeHarnessDesign(String id, String name, String revision,String description,String partnumber) {
		super(id, name, revision,description,partnumber);
	}
	public DerivativeHarnessDesign(String id, String name, String revision,String description,String partnumber,String baseId) {
		super(id, name, revision,description,partnumber,baseId);
	}
	public DerivativeHarnessDesign(IXDesign design) {
		super(design);
	}
	public DerivativeHarnessDesign(Element node) {
		super(node);
	}
	public HarnessDesign getParent() {
		return parent;
	}
	public void setParent(HarnessDesign parent) {
		this.parent = parent;
	}
	
}
