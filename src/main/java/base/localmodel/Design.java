/*
 * Local record of a design with revision, description, timestamps, project, part number and a
 * Logic, Integrator or Harness type. The type comes from a type string, from the API object's
 * interface, or from the inherited type read from an XML element, each with its own mapping and
 * Harness as the default.
 */
package base.localmodel;

import com.mentor.chs.api.IXAbstractTopologyDesign;
import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.IXLogicDesign;

import org.w3c.dom.Element;

public class Design extends UIDObject {
	public enum DesignType {Logic,Integrator,Harness};
	public String revision;
	private String shortDescription ="";
	private DesignType designType;
	private String createdOn = "";
	private String modifiedOn = "";
	private String projectName = "";
	private String partNumber = "";
	public Design(String id, String name, String revision,String description,String designType) {
		// Passes empty strings for the other three inherited values; the six-argument constructor
		// then overwrites the base id.
		super(name,id,"","","");
		this.revision = revision;
		this.shortDescription = description;
		if (this.shortDescription == null) {
			this.shortDescription = "";
		}
		// Accepts the lower-case tag or the enum name: "logicdesign" or "Logic" gives Logic,
		// "topologydesign" or "Integrator" gives Integrator, and anything else, null included,
		// gives Harness.
		if ("logicdesign".equals(designType)||DesignType.Logic.toString().equals(designType)) {
			this.designType = DesignType.Logic;
		} else if ("topologydesign".equals(designType) ||DesignType.Integrator.toString().equals(designType)) {
			this.designType = DesignType.Integrator;
		} else {
			this.designType = DesignType.Harness;
		}
	}
	
	public Design(String id, String name, String revision,String description,String designType,String baseId) {
		this(id,name,revision,description,designType);
		this.baseID = baseId;
	}
	
	public Design(String id, String name, String revision,String description,DesignType designType) {
		super(name,id,"","","");
		this.revision = revision;
		this.shortDescription = description;
		if (this.shortDescription == null) {
			this.shortDescription = "";
		}
		this.designType = designType;
	}
	public Design(IXDesign design) {
		super(design);
		this.revision = design.getAttribute("Revision");
		// Stored as the API returns it, without the empty-string substitution the string
		// constructors apply.
		this.shortDescription = design.getAttribute("ShortDescription");
		if (design instanceof IXLogicDesign) {
			this.designType = DesignType.Logic;
		} else if (design instanceof IXIntegratorDesign || design instanceof IXAbstractTopologyDesign) {
			this.designType = DesignType.Integrator;
		} else {
			this.designType = DesignType.Harness;
		}
		this.baseID = design.getBaseID();
		this.parentID = design.getParentID();
	}
	public Design(Element node) {
		super(node);
		// DOM getAttribute gives an empty string for a missing attribute, so these fields are
		// never null here.
		this.modifiedOn = node.getAttribute("modificationtimestamp");
		this.createdOn = node.getAttribute("creationtimestamp");
		this.revision = node.getAttribute("version");
		this.shortDescription = node.getAttribute("shortdescription");
		// type is set by the inherited XML constructor; only "logicaldesign" or "Logic" yield
		// Logic and only "capitaltopologydesign" or "capitalintegratordesign" yield Integrator.
		if ("logicaldesign".equals(type) || DesignType.Logic.toString().equals(type)) {
			this.designType = DesignType.Logic;
		} else if ("capitaltopologydesign".equals(type) ||"capitalintegratordesign".equals(type) ) {
			this.designType = DesignType.Integrator;
		} else {
			this.designType = DesignType.Harness;
		}
	}
	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}
	public String getModifiedOn() {
		return modifiedOn;
	}
	public void setModifiedOn(String modifiedOn) {
		this.modifiedOn = modifiedOn;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public String getRevision() {
		return revision;
	}
	public DesignType getDesignType() {
		return this.designType;
	}

	@Override
	public String toString() {
		// Name H1, revision A, description Main and part number 123 give "H1:A:Main (123)"; an
		// empty or null part number adds nothing.
		String desc =  name+":"+revision+":"+shortDescription;
		if (this.partNumber != null && !this.partNumber.isEmpty()) {
			desc+=" ("+partNumber+")";
		}
		return desc;
	}
}
