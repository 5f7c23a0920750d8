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
	private int					activeId = -1;

	public int login(CommandListener l) {
		return start(LOGIN, null, null, 0, 0, l);
	}

	public int register(String name, String password, CommandListener l) {
		return start(REGISTER, name, password, 0, 0, l);
	}

	public int sendRating(int rating, String comment, CommandListener l) {
		return start(RATING, comment, null, rating, 0, l);
	}

	public int fetchScores(String userId, int page, CommandListener l) {
		return start(SCORES, userId, null, page, 0, l);
	}

	public int requestService(CommandListener l) {
		return start(SERVICES, null, null, 0, 0, l);
	}

	public int submitScore(int scoreType, String userId, int score, CommandListener l) {
		return start(SUBMIT, userId, null, scoreType, score, l);
	}

	/** Forgets the request: nothing goes on the wire, its late result is dropped */
	public synchronized void abort(int id, String reason, CommandListener l) {
		if (activeId == id) {
			activeId = -1;
		}
	}

	/** Status of a code: 1 = accepted (> 0), -1 = no answer (0), 0 = refused (< 0) */
	static int st(int c) {
		return c > 0 ? 1 : (c == 0 ? -1 : 0);
	}

	private synchronized int start(int op, String a, String b, int x, int y, CommandListener l) {
		int id = ++seq;
		activeId = id;
		l.queueToggle(id);
		new Request(this, id, op, a, b, x, y, l).start();
		return id;
	}

	private static final class Request extends Thread {
		private final NetClient			owner;
		private final int				id;
		private final int				op;
		private final String			a;
		private final String			b;
		private final int				x;
		private final int				y;
		private final CommandListener	l;

		Request(NetClient owner, int id, int op, String a, String b, int x, int y, CommandListener l) {
			this.owner = owner;
			this.id = id;
			this.op = op;
			this.a = a;
			this.b = b;
			this.x = x;
			this.y = y;
			this.l = l;
		}

		public void run() {
			StringBuffer buf = new StringBuffer();
			Vector names = new Vector();
			UiView table = new UiView();
			int c;

			switch (op) {
			case LOGIN:
				c = UiView.lookupUserProp("NICKNAME", buf);
				break;
			case REGISTER:
				c = UiView.registerUser(a, b, buf);
				break;
			case RATING:
				c = UiView.rateGame(x, a);
				break;
			case SCORES:
				DataInputStream in = UiView.fetchHighScores(0, x, a);
				c = in == null ? -1 : table.loadTable(in);
				break;
			case SERVICES:
				c = UiView.lookupUserProp("SERVICES", buf);
				String list = c > 0 ? buf.toString() + "," : "";
				for (int i = 0, j; (j = list.indexOf(',', i)) >= 0; i = j + 1) {
					if (j > i) {
						names.addElement(list.substring(i, j));
					}
				}
				break;
			default:
				c = UiView.addHighScore(x, a, String.valueOf(y), buf);
				break;
			}

			synchronized (owner) {
				if (id != owner.activeId) {
					return;
				}
				owner.activeId = -1;

				switch (op) {
				case LOGIN:
					l.queueIdText(st(c), c, buf.toString());
					break;
				case REGISTER:
					l.queueLabeledValue(st(c), buf.toString(), c);
					break;
				case RATING:
					l.queueClear(st(c));
					break;
				case SCORES:
					l.queueChild(c >= 0 ? 1 : -1, table, null, c);
					break;
				case SERVICES:
					l.queueList(st(c), names);
					break;
				default:
					l.queueCodeText(c == -1 ? -1 : (c > 0 ? 1 : 0), c, buf.toString());
					break;
				}
			}
		}
	}
}
