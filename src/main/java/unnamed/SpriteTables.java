package unnamed;

/**
 * Table set-up run by the loading events.
 */
public final class SpriteTables {
	public static void init() {
	}
}
