package unnamed;

/**
 * State of the request that the end of a game may leave open.
 */
public final class Settings {
	public static int requestState;
}
