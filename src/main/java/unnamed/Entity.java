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

	// Set by the engine: category and subtype of the spawn, its id, the view that draws it
	public int cat;
	public int sub;
	public int id;
	public UiView view;

	// Speed in world units per frame, facing (-1 left, 1 right), 1 once defeated, frame counter
	public int vx;
	public int vy;
	public int dir = -1;
	public int state;
	public int timer;
	public boolean grounded;

	public void setFlag(int flag) {
		this.flags |= flag;
	}
}
