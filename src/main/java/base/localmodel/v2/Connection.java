/*
 * Pin list that also carries a harness name; Pin.addConnection puts pins into the list it inherits
 * from PinList, which XMLWriter reads.
 */
package base.localmodel.v2;

import java.util.HashSet;
import java.util.Set;

public class Connection extends PinList {
    private String harness;
    private Set<Pin> pins = new HashSet<Pin>();

	public Connection(String name, String harness) {
		super(name);
		this.harness = harness;
	}

    public String getHarness(){
        return harness;
    }
}
