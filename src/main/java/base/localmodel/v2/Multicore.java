package base.localmodel.v2;

import java.util.HashSet;
import java.util.Set;

/**
 * A cable: the wires and nets it holds are written as its members.
 */
public class Multicore extends UIDObject {
	private Set<Connection> contents = new HashSet<Connection>();

	public Multicore(String name) {
		this.setName(name);
	}

	public Set<Connection> getContents() {
		return contents;
	}
}
