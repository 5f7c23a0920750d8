package unnamed;

/**
 * Item table of the shop: one row per item subtype, column 11 is the price.
 */
public final class GameEntity {
	public static int[][] views = new int[15][12];
}
