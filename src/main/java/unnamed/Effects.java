package unnamed;

/**
 * Visual effects played at a position. This build has none to show.
 */
public final class Effects {
	public static void play(int id, int count, int x, int y) {
	}
}
