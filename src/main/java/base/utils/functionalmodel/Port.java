/*
 * A named port with a direction, its owning function, and a counter-based id.
 */
package base.utils.functionalmodel;

public class Port
{
	private static int idCounter = 0;

	public String id;

	public String name;

	public Port()
	{
		// Ids run _P0, _P1 and so on, shared by all instances.
		this.id = "_P" + idCounter++;
	}

	public PORT_DIRECTION direction = PORT_DIRECTION.IN;

	public Function owner;
}
