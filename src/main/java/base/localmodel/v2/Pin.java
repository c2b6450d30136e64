/*
 * A named pin of an owning pin list, with an optional mate pin and the set of connections it
 * joins. addConnection records the link on both sides. Equality and hashing use the pin's name and
 * its owner's name, which lets PinList.addPin find an existing pin.
 */
package base.localmodel.v2;

import java.util.HashSet;
import java.util.Set;

public class Pin extends UIDObject {
	private Set<Connection> connections = new HashSet<Connection>();
	private PinList owner = null;
    private Pin mate = null;


	public Pin(String name, PinList owner) {
		super();
		this.setName(name);
		this.owner = owner;
	}

    public Pin getMate() {
        return mate;
    }

    public void setMate(Pin mate) {
        this.mate = mate;
    }

    /**
     * The connection lists this pin, so its wire references point at this pin's id.
     */
    public void addConnection(Connection c){
		connections.add(c);
		c.getPins().add(this);
	}
	
	public Set<Connection> getConnections(){
		return connections;
	}

	public PinList getOwner(){
		return this.owner;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Pin pin = (Pin) o;

		// Needs a non-null owner; pin "1" of a Device J1 equals pin "1" of a Connector J1.
		return getName().equals(pin.getName()) && owner.getName().equals(pin.getOwner().getName());
	}

	@Override
	public int hashCode() {
		return this.getName().hashCode() + owner.hashCode();
	}

}
