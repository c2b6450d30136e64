/*
 * Holds one pin's data for the associated data table: fixed values for the base columns, plus a
 * free-form attribute map whose keys become extra columns. toString returns the pin name.
 */
package quavilia.pinmapping.tab.ui.tableModel;

import base.tables.fx.ITreeTableRow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quavilia.pinmapping.constants.Constants;

public class AssociatedDataTableRow extends ITreeTableRow {

	private String pinName = "";
	private String matedCavity = "";
	private Set<String> nets = new HashSet<String>();
	private Map<String, String> attributes = new HashMap<String, String>();
	/**
	 * Starts as DELETE, so a row whose validation is never set shows the delete icon.
	 */
	private int validation = Constants.DELETE;
	private String footprintCavityUID = "";
	private String connPartNum = "";
	private String footprintPin = "";

	/**
	 * Every other field starts as an empty string or an empty collection, never null.
	 */
	public AssociatedDataTableRow(String pinName) {
		this.pinName = pinName;
	}

	public String getPinName() {
		return pinName;
	}

	public void setPinName(String pinName) {
		this.pinName = pinName;
	}

	public String getConnPartNum() {
		return connPartNum;
	}

	public void setConnPartNum(String connPartNum) {
		this.connPartNum = connPartNum;
	}

	public String getFootprintPin() {
		return footprintPin;
	}

	public void setFootprintPin(String footprintPin) {
		this.footprintPin = footprintPin;
	}

	public String getMatedCavity() {
		return matedCavity;
	}

	public void setMatedCavity(String matedCavity) {
		this.matedCavity = matedCavity;
	}

	public Set<String> getNets() {
		return nets;
	}

	/**
	 * The given set itself is stored, not a copy, so later changes by the caller show up in the
	 * row; setAttributes does the same with its map.
	 */
	public void setNets(Set<String> nets) {
		this.nets = nets;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return pinName;
	}

	public int getValidation() {
		return validation;
	}

	public void setValidation(int validation) {
		this.validation = validation;
	}

	public String getFootprintCavityUID() {
		return footprintCavityUID;
	}

	public void setFootprintCavityUID(String footprintCavityUID) {
		this.footprintCavityUID = footprintCavityUID;
	}
}
