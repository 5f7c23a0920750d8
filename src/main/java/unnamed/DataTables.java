package unnamed;

/**
 * Table set-up run by the loading events.
 */
public final class DataTables {
	public static void init() {
	}
}
