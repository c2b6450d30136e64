/*
 * Local copy of a signal holding one Conductor per wire, each loaded with its pins, harness levels
 * and the signal's name and id.
 */
package base.localmodel;

import com.mentor.chs.api.IXSignal;
import com.mentor.chs.api.IXWire;

import java.util.HashSet;
import java.util.Set;

public class Signal extends UIDObject {
	private Set<Conductor>wires = new HashSet<Conductor>();
	public Signal(IXSignal signal) {
		super(signal);
		for (IXWire wire : signal.getWires()) {
			this.wires.add(new Conductor(wire));
		}
	}
	public Set<Conductor> getWires() {
		return wires;
	}
}
