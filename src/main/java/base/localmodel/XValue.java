package base.localmodel;

import com.mentor.chs.api.IXValue;

/**
 * Container for the name and value of an IXValue.
 */
public class XValue implements IXValue{
	private String name;
	private String value;
	
	public XValue(String name, String value){
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Name and value are copied once, so later changes to the source value are not seen.
	 */
	public XValue(IXValue value){
		this.name = value.getName();
		this.value = value.getValue();
	}

	/**
	 * Retrieves the name stored in this object.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Retrieves the value stored in this object.
	 */
	@Override
	public String getValue() {
		return value;
	}

}
