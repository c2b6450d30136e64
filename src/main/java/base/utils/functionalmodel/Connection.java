/*
 * A named connection joining a set of ports, with an id from a per-class counter.
 */
package base.utils.functionalmodel;

import java.util.HashSet;
import java.util.Set;

public class Connection
{
	private static int idCounter = 0;

	public String id;

	public String name;

	public Connection()
	{
		// Ids run _C0, _C1 and so on, shared by all instances.
		this.id = "_C" + idCounter++;
	}

	public Set<Port> ports = new HashSet<Port>();

}
