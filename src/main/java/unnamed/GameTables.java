package unnamed;

/**
 * Table set-up run by the loading events.
 */
public final class GameTables {
	public static void init() {
	}
}
