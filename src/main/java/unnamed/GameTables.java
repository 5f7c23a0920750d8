package unnamed;

/**
 * Table set-up run by the loading events.
 */
public final class GameTables {
	public static void init() {
		// Column 0: money a pickup of that subtype is worth (14 is the extra). Column 11: shop
		// price of the upgrade sold under that row (14 extra hit point, 12 higher jump, 13 faster
		// running); row 0 must stay 0, the shop tests every other row against it.
		int[] worth = {10, 0, 25, 0, 50, 0, 75, 0, 25, 0, 100, 0, 30, 40, 100};
		for (int i = 0; i < worth.length; i++) {
			GameEntity.views[i][0] = worth[i];
		}
		GameEntity.views[14][11] = 120;
		GameEntity.views[12][11] = 100;
		GameEntity.views[13][11] = 100;
	}
}
