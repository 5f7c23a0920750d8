package unnamed;

/**
 * Table set-up run by the loading events.
 */
public final class AnimationTables {
	public static void init() {
	}
}
