/*
 * Runs each online request on a thread of its own. start takes the next sequence number, makes it
 * the one active id and posts queueToggle with that id before the thread begins. The thread makes
 * its blocking call outside any lock. It then takes the NetClient lock and posts one result event
 * only if its id still equals activeId, so a later start or a matching abort drops the result. The
 * returned id is what abort needs.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Online requests: each one runs on its own short-lived thread and posts its result to the
 * listener's queue, unless a newer request or an abort has replaced it in the meantime
 */
public final class NetClient {
	private static final int	LOGIN = 0;
	private static final int	REGISTER = 1;
	private static final int	RATING = 2;
	private static final int	SCORES = 3;
	private static final int	SERVICES = 4;
	private static final int	SUBMIT = 5;

	private int					seq;
	/**
	 * -1 means no request is awaiting a result; ids handed out start at 1.
	 */
	private int					activeId = -1;

	public int login(CommandListener listener) {
		return start(LOGIN, null, null, 0, 0, listener);
	}

	public int register(String name, String password, CommandListener listener) {
		return start(REGISTER, name, password, 0, 0, listener);
	}

	public int sendRating(int rating, String comment, CommandListener listener) {
		return start(RATING, comment, null, rating, 0, listener);
	}

	public int fetchScores(String userId, int page, CommandListener listener) {
		return start(SCORES, userId, null, page, 0, listener);
	}

	public int requestService(CommandListener listener) {
		return start(SERVICES, null, null, 0, 0, listener);
	}

	public int submitScore(int scoreType, String userId, int score, CommandListener listener) {
		return start(SUBMIT, userId, null, scoreType, score, listener);
	}

	/** Forgets the request: nothing goes on the wire, its late result is dropped */
	public synchronized void abort(int id, String reason, CommandListener listener) {
		// An id that is not the active one, such as one already answered or replaced, changes
		// nothing.
		if (activeId == id) {
			activeId = -1;
		}
	}

	/** Status of a code: 1 = accepted (> 0), -1 = no answer (0), 0 = refused (< 0) */
	static int status(int code) {
		// Examples: code 7 gives 1, code 0 gives -1 and code -2 gives 0.
		return code > 0 ? 1 : (code == 0 ? -1 : 0);
	}

	private synchronized int start(int op, String a, String b, int x, int y, CommandListener listener) {
		// Taken under the lock, so two callers never get the same id and activeId never ends up on
		// the older of two requests.
		int id = ++seq;
		activeId = id;
		listener.queueToggle(id);
		new Request(this, id, op, a, b, x, y, listener).start();
		return id;
	}

	/**
	 * The generic fields carry each operation's arguments: REGISTER puts the name in a and the
	 * password in b. RATING puts the rating in x and the comment in a. SCORES puts the page in x
	 * and the user in a. SUBMIT puts the score type in x, the user in a and the score in y.
	 */
	private static final class Request extends Thread {
		private final NetClient			owner;
		private final int				id;
		private final int				op;
		private final String			a;
		private final String			b;
		private final int				x;
		private final int				y;
		private final CommandListener	listener;

		Request(NetClient owner, int id, int op, String a, String b, int x, int y, CommandListener listener) {
			this.owner = owner;
			this.id = id;
			this.op = op;
			this.a = a;
			this.b = b;
			this.x = x;
			this.y = y;
			this.listener = listener;
		}

		public void run() {
			StringBuffer buf = new StringBuffer();
			Vector names = new Vector();
			UiView table = new UiView();
			int code;

			// The remote call runs before the lock is taken, so a slow answer does not hold up
			// start or abort.
			switch (op) {
			case LOGIN:
				code = UiView.lookupUserProp("NICKNAME", buf);
				break;
			case REGISTER:
				code = UiView.registerUser(a, b, buf);
				break;
			case RATING:
				code = UiView.rateGame(x, a);
				break;
			case SCORES:
				DataInputStream in = UiView.fetchHighScores(0, x, a);
				// A missing stream counts as code -1, which the scores event below reports as
				// status -1.
				code = in == null ? -1 : table.loadScores(in);
				break;
			case SERVICES:
				code = UiView.lookupUserProp("SERVICES", buf);
				// The added trailing comma lets the loop take the last name too. For the answer
				// "a,,b" it yields a and b, and the empty field is skipped. A failed lookup leaves
				// the list empty.
				String list = code > 0 ? buf.toString() + "," : "";
				for (int i = 0, j; (j = list.indexOf(',', i)) >= 0; i = j + 1) {
					if (j > i) {
						names.addElement(list.substring(i, j));
					}
				}
				break;
			default:
				code = UiView.addHighScore(x, a, String.valueOf(y), buf);
				break;
			}

			synchronized (owner) {
				if (id != owner.activeId) {
					return;
				}
				// Cleared here so a later abort with this id does nothing and no second result can
				// pass the check.
				owner.activeId = -1;

				switch (op) {
				case LOGIN:
					listener.queueIdText(status(code), code, buf.toString());
					break;
				case REGISTER:
					listener.queueLabeledValue(status(code), buf.toString(), code);
					break;
				case RATING:
					listener.queueClear(status(code));
					break;
				case SCORES:
					// Unlike status(), code 0 counts as success here and any negative code as -1.
					listener.queueChild(code >= 0 ? 1 : -1, table, null, code);
					break;
				case SERVICES:
					listener.queueList(status(code), names);
					break;
				default:
					// This mapping differs from status(): -1 gives -1, any positive code gives 1,
					// and 0 or any other negative code gives 0.
					listener.queueCodeText(code == -1 ? -1 : (code > 0 ? 1 : 0), code, buf.toString());
					break;
				}
			}
		}
	}
}
