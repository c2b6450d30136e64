/*
 * A named function owning a set of ports, with an id from a per-class counter.
 */
package base.utils.functionalmodel;

import java.util.HashSet;
import java.util.Set;

public class Function
{
	private static int idCounter = 0;

	public String id;

	public String name;

	public Function()
	{
		// Ids run _F0, _F1 and so on, shared by all instances.
		this.id = "_F" + idCounter++;
	}

	public Set<Port> ports = new HashSet<Port>();
}
