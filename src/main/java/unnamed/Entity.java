package unnamed;

/**
 * An object of the level: the player, an actor, a pickup, a hazard or a group of moving segments.
 */
public class Entity {
	public int posX;
	public int posY;
	public boolean active;
	public int flags;
	public int[] bounds = new int[4];
	public int[] params = new int[34];
	public int[] values = new int[4];
	public int[] points;

	public void setFlag(int flag) {
		this.flags |= flag;
	}
}
