/*
 * Drives the game from one thread: run() copies the keys pressed since the last frame into a
 * per-frame array, then hands control to updateFrame() in the subclass. runFrame() turns those
 * keys into menu actions. Menus are built in three steps, beginMenu, addMenuItem and finishMenu,
 * which install the result as currentMenu with its soft keys. The subclass supplies the screens,
 * texts and state stack through the abstract hooks. Network callbacks act only while menu state 22
 * shows the sub-state that is waiting for them. The game half keeps the level's entities,
 * contacts, path nodes and saved progress in static arrays shared with GameScreen and UiView.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: main loop, keys, menu building and navigation, text tables, saving,
 * sound and the results of network requests.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
	private static final String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
	private static final String[] languageCodes = {"en", "fr", "it", "de", "es"};
	/**
	 * Multi-tap letters for digit keys 0 to 9, in the order repeated presses cycle through them;
	 * the last character of each entry is the digit itself.
	 */
	private static final String[] keyLetters = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	private static final int textCount = 216;

	/**
	 * Digits typed since the last '#', starting with "#", matched against the codes registered
	 * through addSpecialCode.
	 */
	public static String inputText = "#";
	public static Vector serviceNames = new Vector();

	public boolean running = true;
	/**
	 * Starts at -1, so the first showMenu always resets the tick and timeout counters.
	 */
	public int menuState = -1;
	public UiView currentMenu;
	public Object leftSoftKey;
	public Object rightSoftKey;
	public char[] nameInput = new char[0];
	public char[] passwordInput = new char[0];
	/**
	 * Caps only new characters in typeKey; cycling the last letter is allowed at the limit.
	 */
	public int maxInputLength;
	/**
	 * -1 until a language is chosen; loadTextTable then falls back to the JAD language, or to 0.
	 */
	public int language = -1;
	public boolean soundOn;
	public boolean vibrationOn;
	public int pendingLevel;
	public int pendingArg;
	public UiView hudFont;
	public Object activePage;
	public Object activePageData;

	public UiView netListener = new UiView(false, false, false);
	public NetClient netClient = new NetClient();
	/**
	 * Request id that cancelRequest aborts; -1 when nothing is pending. isAwaiting clears it when
	 * a result arrives.
	 */
	public int pendingRequestId = -1;
	public char[] serverMessage;
	public int responseCode;
	public boolean playOffline = false;
	public char[] connectedUser;
	public String carrier;
	public UiView scoreBoard = new UiView();
	private boolean online;

	// Menu under construction
	private int buildId;
	private int buildKind;
	private int buildLeftTarget;
	private int buildRightTarget;
	private Object buildLeft;
	private Object buildRight;
	private char[][] buildTitle;
	private Vector buildRows = new Vector();

	// Shared scroller of the text pages
	private int scrollFirst;
	/**
	 * Lines of the current page that fit in the view, never below 1, so the scroll arithmetic
	 * always has a page size.
	 */
	private int scrollVisible = 1;
	private int scrollLines;
	private int scrollPitch = 1;

	// Menu tick and timeout
	private int tickTime;
	private int elapsedTime;
	private boolean timedOut;
	private int blinkTime;
	private boolean cursorHidden;

	// Keys by event index: held, pressed since the last frame, and pressed before this frame
	private boolean[] held = new boolean[23];
	private boolean[] pressed = new boolean[23];
	private boolean[] down = new boolean[23];
	private int tapKey = -1;
	private long tapTime;
	private int tapIndex;
	private Vector specialCodes = new Vector();

	/**
	 * Lazily loaded text tables 0 to 2, each indexed by global text id and filled by
	 * loadTextTable.
	 */
	private char[][][] textTables = new char[3][][];

	private byte[][] sounds;
	private String soundType;
	private Player soundPlayer;
	/**
	 * Slot of the sound now playing, or -1; stopSound only stops a player started for the same
	 * slot.
	 */
	private int playing = -1;
	/**
	 * Volume from 0 to 255, scaled to the player's 0 to 100 range when a sound starts.
	 */
	private int volume = 255;

	private boolean hidden;
	private boolean interrupted;
	private boolean resumeNeeded;

	/**
	 * The empty current menu keeps runFrame and drawScreen working before the first showMenu.
	 */
	public BaseCanvas() {
		this.currentMenu = new UiView(true, true, true, true);
		this.currentMenu.initCells(0);
		MIDlet midlet = AppHost.getInstance();
		String value = midlet.getAppProperty("UNITYCARRIER");
		this.carrier = value == null ? "" : value.trim().toUpperCase();
		String tag = midlet.getAppProperty("UNITYUSERTAG");
		// The user id is read from the JAD property that UNITYUSERTAG names, or from UNITYUSERID
		// without one.
		String user = midlet.getAppProperty(tag == null ? "UNITYUSERID" : tag.trim());
		value = midlet.getAppProperty("UNITYENTRYPOINT");
		// A missing or non-numeric UNITYDEVICEID makes parseInt (or trim on null) throw, which
		// leaves the game offline. Otherwise it is online only with a non-blank entry point and a
		// user id.
		try {
			Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim());
			this.online = value != null && value.trim().length() > 0 && user != null;
		} catch (Exception e) {
			this.online = false;
		}
	}

	// Hooks of GameScreen and MenuScreen

	public abstract UiView buildScreen(int id);

	public abstract void onCommand(UiView menu, int id);

	public abstract void onListAction(UiView menu, int id, Object command);

	public abstract void onMenuTick(int id);

	public abstract void onMenuTimeout(int id);

	public abstract int mapSoftKey(int event);

	public abstract int getFrameDelay();

	public abstract void updateFrame(int deltaTime);

	public abstract void paintScreen(Graphics g);

	public abstract void onInterrupted();

	public abstract void onSpecialCommand(String command);

	public abstract void drawFooter(Graphics g, char[] left, char[] right);

	public abstract void onMenuTimer(int id);

	public abstract boolean init(int mode);

	public abstract void drawScreen(Graphics g, UiView menu);

	public abstract char[][] wrapText(char[] text, char[][] values, int kind, int id, boolean title);

	public abstract void rebuildMenu();

	public abstract void refresh();

	public abstract void reload();

	public abstract int getSubState();

	public abstract void pushState(int state);

	public abstract void replaceState(int state);

	public abstract int popState();

	public abstract void writeSettings(DataOutputStream os);

	public abstract void readSettings(DataInputStream is);

	public abstract void writeGame(DataOutputStream os);

	public abstract void readGame(DataInputStream is);

	public abstract void recordScore(char[] name, int score);

	public abstract char[] getPlayerName();

	public abstract UiView getFont();

	public abstract UiView getHeaderFont();

	public abstract char[][] getCommonTexts();

	public abstract char[][] getMenuTexts();

	public abstract char[] getUpArrow();

	public abstract char[] getDownArrow();

	public abstract Object getInfoText();

	public abstract Object getSelectCommand();

	public abstract Object getBackCommand();

	public abstract Object getYesCommand();

	public abstract Object getNoCommand();

	public abstract Object getConfirmCommand();

	public abstract Object getCancelCommand();

	public abstract Object getNextCommand();

	public abstract Object getContinueCommand();

	public abstract Object getDeleteCommand();

	public abstract Object getExitCommand();

	public abstract Object getAcceptCommand();

	public abstract Object getDeclineCommand();

	public abstract Object getSecondaryCommand();

	// Main loop

	public void run() {
		// The time between loop starts is the delta handed to updateFrame, including the previous
		// sleep.
		long last = System.currentTimeMillis();
		while (this.running) {
			long start = System.currentTimeMillis();
			int delta = (int) (start - last);
			last = start;
			try {
				// An interruption is handled once, and resumeNeeded defers the resume work until
				// the canvas is visible again.
				if (this.interrupted) {
					this.interrupted = false;
					this.onInterrupted();
					this.resumeNeeded = true;
				}
				if (!this.hidden) {
					if (this.resumeNeeded) {
						this.resumeNeeded = false;
						GameScreen.lastDrawnBar = -1;
						// Events that arrived while the canvas was hidden turn into a pause
						// request for the next game tick.
						if (GameScreen.eventsPending) {
							GameScreen.eventsPending = false;
							pauseRequested = true;
						}
					}
					// The copy and clear happen under the lock keyPressed uses, so a press
					// arriving mid-copy lands in the next frame and is not lost. Each press shows
					// up in down for exactly one frame.
					synchronized (this.held) {
						System.arraycopy(this.pressed, 0, this.down, 0, this.down.length);
						for (int i = 0; i < this.pressed.length; i++) {
							this.pressed[i] = false;
						}
					}
					this.updateFrame(delta);
				}
				this.repaint();
				this.serviceRepaints();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				// The sleep fills up the frame delay and always yields at least 1 ms. With a 50 ms
				// delay, a 30 ms frame sleeps 20 ms and a 70 ms frame sleeps 1 ms.
				Thread.sleep(Math.max(1, this.getFrameDelay() - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A canvas that is painted is on screen again, also when the phone resumed the MIDlet without
	 * telling the canvas.
	 */
	protected void paint(Graphics g) {
		if (this.hidden) {
			this.showNotify();
		}
		this.paintScreen(g);
	}

	protected void hideNotify() {
		this.hidden = true;
		this.interrupted = true;
		this.stopAll();
	}

	protected void showNotify() {
		this.hidden = false;
		this.repaint();
	}

	public void tick() {
		this.netListener.dispatchEvents(this);
	}

	/**
	 * Runs the menu timers, then at most one menu action from the keys pressed since the last
	 * frame.
	 */
	public void runFrame(int deltaTime) {
		// Slot 0 of the menu holds its settings: [5] is the tick period and [6] the timeout in ms,
		// where 0 turns either off.
		int[] st = (int[]) this.currentMenu.getArg(0);
		this.tickTime += deltaTime;
		this.elapsedTime += deltaTime;
		if (st[5] > 0 && this.tickTime >= st[5]) {
			this.tickTime = 0;
			this.onMenuTick(this.menuState);
			// Read again after the tick handler, so the timeout check uses whatever menu is
			// current after the tick.
			st = (int[]) this.currentMenu.getArg(0);
		}
		// The timeout fires only once per menu id, because timedOut is reset only by showMenu with
		// a new id.
		if (st[6] > 0 && !this.timedOut && this.elapsedTime >= st[6]) {
			this.timedOut = true;
			this.onMenuTimeout(this.menuState);
			return;
		}
		this.blinkTime += deltaTime;
		// Every 500 ms the text cursor toggles; form kind -4 is rebuilt so its text shows the
		// change.
		if (this.blinkTime >= 500) {
			this.blinkTime = 0;
			this.cursorHidden = !this.cursorHidden;
			if (this.currentMenu.getKind() == -4) {
				this.rebuildMenu();
			}
		}
		UiView menu = this.currentMenu;
		int kind = menu.getKind();
		boolean form = kind == -4 || kind == -5;
		// On form menus (kind -4 and -5) a digit key types into the field and takes the whole
		// frame.
		for (int i = 0; form && i <= 9; i++) {
			if (this.down[i]) {
				this.typeKey(i);
				return;
			}
		}
		boolean any = false;
		for (int i = 0; i < this.down.length; i++) {
			any |= this.down[i];
		}
		// Only one action runs per frame, in this order of priority: left soft key, right soft
		// key, select, up, down.
		if (this.down[21] && this.leftSoftKey != null) {
			this.useSoftKey(menu, this.leftSoftKey);
		} else if (this.down[22] && this.rightSoftKey != null) {
			this.useSoftKey(menu, this.rightSoftKey);
		} else if (this.down[form ? 14 : 5] || any && this.leftSoftKey == null && this.rightSoftKey == null) {
			this.select(menu);
		} else if (this.down[form ? 15 : 2]) {
			if (form) {
				this.reload();
			} else if (kind == -2 || kind == -1) {
				menu.stepBack();
			} else if (this.scrollFirst > 0) {
				this.scrollFirst--;
			}
		} else if (this.down[form ? 16 : 8]) {
			if (form) {
				this.refresh();
			} else if (kind == -2 || kind == -1) {
				menu.stepForward();
			} else if (!this.isScrolledToBottom()) {
				this.scrollFirst++;
			}
		}
	}

	/**
	 * The command's target picks the action: 0 or more opens that menu, -1 goes to the list
	 * handler, -2 acts as select, -3 runs the timeout handler. Other values do nothing.
	 */
	private void useSoftKey(UiView menu, Object command) {
		int target = menu.getTarget(command);
		if (target >= 0) {
			this.showMenu(target);
		} else if (target == -1) {
			this.onListAction(menu, this.menuState, command);
		} else if (target == -2) {
			this.select(menu);
		} else if (target == -3) {
			this.onMenuTimeout(this.menuState);
		}
	}

	/**
	 * Slot 3 holds the row targets. A row with a target of 0 or more opens that menu; otherwise
	 * the subclass handles the command.
	 */
	private void select(UiView menu) {
		int[] targets = (int[]) menu.getArg(3);
		int row = menu.getCurrentIndex();
		if (row < targets.length && targets[row] >= 0) {
			this.showMenu(targets[row]);
		} else {
			this.onCommand(menu, this.menuState);
		}
	}

	public void drawStage(Graphics g) {
		// Drawing is clipped to a fixed 240 by 320 area.
		g.setClip(0, 0, 240, 320);
		this.drawScreen(g, this.currentMenu);
	}

	// Menus

	public void beginMenu(int id, int kind, char[] title, int leftTarget, int rightTarget, Object leftCommand, Object rightCommand) {
		this.buildId = id;
		this.buildKind = kind;
		this.buildLeftTarget = leftTarget;
		this.buildRightTarget = rightTarget;
		this.buildLeft = leftCommand;
		this.buildRight = rightCommand;
		this.buildRows.removeAllElements();
		// The title is wrapped through the same hook as the rows, with title set to true.
		this.buildTitle = title == null ? null : this.wrapText(title, null, kind, id, true);
	}

	public void addMenuItem(int id, int value, char[] text, char[][] values, int target) {
		// Rows are buffered as {wrapped lines, {value, target}} until finishMenu builds the view.
		this.buildRows.addElement(new Object[] {this.wrapText(text, values, this.buildKind, id, false), new int[] {value, target}});
	}

	/**
	 * Builds the buffered menu and installs it as the current menu with its soft keys.
	 */
	public UiView finishMenu() {
		if (this.buildRows.size() == 0) {
			// A menu without rows gets one blank row with value 0 and target -1, so the cursor
			// always has a row to stand on.
			this.buildRows.addElement(new Object[] {new char[1][0], new int[] {0, -1}});
		}
		UiView menu = new UiView(true, true, true, true);
		((int[]) menu.getArg(0))[0] = this.buildId;
		menu.setKind(this.buildKind);
		menu.initCells(this.buildRows.size());
		for (int i = 0; i < this.buildRows.size(); i++) {
			Object[] row = (Object[]) this.buildRows.elementAt(i);
			int[] data = (int[]) row[1];
			menu.setCells(i, (char[][]) row[0], data[0]);
			menu.setRowTarget(i, data[1]);
		}
		menu.setLeftSoftKey(this.buildLeft, this.buildLeftTarget);
		menu.setRightSoftKey(this.buildRight, this.buildRightTarget);
		menu.setLabels(this.buildTitle);
		menu.resetCursor();
		this.currentMenu = menu;
		this.leftSoftKey = this.buildLeft;
		this.rightSoftKey = this.buildRight;
		return menu;
	}

	/**
	 * Shows menu id in the current state. The tick and timeout counters and the keys of the frame
	 * are dropped only when the id changes, so menus that rebuild themselves keep them.
	 */
	public void showMenu(int id) {
		if (id != this.menuState) {
			this.tickTime = 0;
			this.elapsedTime = 0;
			this.timedOut = false;
			for (int i = 0; i < this.down.length; i++) {
				this.down[i] = false;
			}
		}
		this.menuState = id;
		this.buildScreen(id);
		this.repaint();
	}

	public void setupScroll(int viewHeight, int lines, int pitch, int first, boolean wrap) {
		this.scrollLines = lines;
		this.scrollPitch = pitch;
		// The page size is viewHeight / pitch, or all lines (at least 1) when not even one line
		// fits. For example, height 100 at pitch 12 gives 8 visible lines. With 20 lines, the
		// first visible line is clamped to 0 through 12.
		this.scrollVisible = viewHeight / pitch > 0 ? viewHeight / pitch : Math.max(1, lines);
		this.scrollFirst = Math.max(0, Math.min(this.scrollFirst, lines - this.scrollVisible));
	}

	public void resetScroll() {
		this.scrollFirst = 0;
	}

	public int getFirstVisibleLine() {
		return this.scrollFirst;
	}

	public int getVisibleLineCount() {
		return this.scrollVisible;
	}

	public int getScrollOffset() {
		return this.scrollFirst * this.scrollPitch;
	}

	public boolean isScrolledToTop() {
		return this.scrollFirst == 0;
	}

	public boolean isScrolledToBottom() {
		return this.scrollFirst + this.scrollVisible >= this.scrollLines;
	}

	public void scrollDown() {
		// Pages down by one screen without passing the last full page. With 20 lines and 8
		// visible, the first line goes 0, 8, 12, 12.
		this.scrollFirst = Math.min(this.scrollFirst + this.scrollVisible, Math.max(0, this.scrollLines - this.scrollVisible));
	}

	// Keys

	protected void keyPressed(int keyCode) {
		// Keys outside the known set are ignored; mapSoftKey may name a second event that is
		// pressed along with it.
		int event = this.toEvent(keyCode);
		if (event < 0) {
			return;
		}
		int alias = this.mapSoftKey(event);
		synchronized (this.held) {
			this.held[event] = this.pressed[event] = true;
			if (alias >= 0) {
				this.held[alias] = this.pressed[alias] = true;
			}
		}
		// '#' restarts the code buffer, and digits are added only while it is under 8 characters.
		// With "#123" registered, pressing #, 1, 2, 3 fires onSpecialCommand("#123") and clears
		// the buffer.
		if (event == 11) {
			inputText = "#";
		} else if (event <= 9 && inputText.length() < 8) {
			inputText += event;
			if (this.specialCodes.contains(inputText)) {
				String code = inputText;
				inputText = "#";
				this.onSpecialCommand(code);
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int event = this.toEvent(keyCode);
		if (event >= 0) {
			this.held[event] = false;
			int alias = this.mapSoftKey(event);
			if (alias >= 0) {
				this.held[alias] = false;
			}
		}
	}

	/**
	 * Digit keys 0 to 9 become events 0 to 9, '*' becomes 10, '#' 11, clear 19 and the two soft
	 * keys 21 and 22. The remaining keys map through their game action to 14 to 18, or to -1.
	 */
	private int toEvent(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		switch (keyCode) {
			case 42:
				return 10;
			case 35:
				return 11;
			case -6:
			case -21:
				return 21;
			case -7:
			case -22:
				return 22;
			case -8:
				return 19;
			default:
				break;
		}
		int action;
		// getGameAction throws for a key code that is not valid, and such a key is ignored.
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
			return -1;
		}
		switch (action) {
			case FIRE:
				return 14;
			case UP:
				return 15;
			case DOWN:
				return 16;
			case LEFT:
				return 17;
			case RIGHT:
				return 18;
			default:
				return -1;
		}
	}

	public boolean hasEvent(int event) {
		// True while the key is held or when it was pressed in this frame, so even a tap shorter
		// than a frame is seen once.
		return this.held[event] || this.down[event];
	}

	public boolean keyDown(int event) {
		return this.down[event];
	}

	public void clearKeys() {
		for (int i = 0; i < this.held.length; i++) {
			this.held[i] = this.pressed[i] = this.down[i] = false;
		}
	}

	public void resetCursor() {
		this.clearKeys();
	}

	public void endMultiTap() {
		this.tapKey = -1;
	}

	public void addSpecialCode(String code) {
		this.specialCodes.addElement(code);
	}

	/**
	 * Multi-tap typing into the name field (screens 20, 25) or the password field (26).
	 */
	private void typeKey(int key) {
		// Screen 26 types into the password field; every other form screen types into the name
		// field.
		char[] field = this.menuState == 26 ? this.passwordInput : this.nameInput;
		long now = System.currentTimeMillis();
		String letters = keyLetters[key];
		// The same key within 1000 ms replaces the last character with the next letter. On key 2
		// ("ABC2"), presses give A, then B, C, 2 and A again. A different key or a slower press
		// appends the first letter.
		if (key == this.tapKey && now - this.tapTime < 1000 && field.length > 0) {
			this.tapIndex = (this.tapIndex + 1) % letters.length();
			field[field.length - 1] = letters.charAt(this.tapIndex);
		} else {
			if (field.length >= this.maxInputLength) {
				return;
			}
			char[] longer = new char[field.length + 1];
			System.arraycopy(field, 0, longer, 0, field.length);
			this.tapIndex = 0;
			longer[field.length] = letters.charAt(0);
			field = longer;
		}
		this.tapKey = key;
		this.tapTime = now;
		if (this.menuState == 26) {
			this.passwordInput = field;
		} else {
			this.nameInput = field;
		}
		this.rebuildMenu();
	}

	public void deleteChar() {
		this.nameInput = this.deleteLast(this.nameInput);
		this.rebuildMenu();
	}

	public void deletePasswordChar() {
		this.passwordInput = this.deleteLast(this.passwordInput);
		this.rebuildMenu();
	}

	private char[] deleteLast(char[] field) {
		// Deleting ends any multi-tap, so the next press appends a new character instead of
		// changing the one before.
		this.tapKey = -1;
		if (field.length == 0) {
			return field;
		}
		char[] shorter = new char[field.length - 1];
		System.arraycopy(field, 0, shorter, 0, shorter.length);
		return shorter;
	}

	public boolean isCursorHidden() {
		return this.cursorHidden;
	}

	// Texts

	/**
	 * Loads text table t (0 common, 1 labels, 2 menu texts) of the current language, indexed by
	 * global text id.
	 */
	public char[][] loadTextTable(int t) {
		int lang = this.language;
		// With no language chosen, the JAD language is used, or table 0's language when it is not
		// one of the five codes.
		if (lang < 0) {
			lang = Math.max(0, languageIndex());
		}
		char[][] table = new char[textCount][];
		// When the language file fails, the language 0 file is read into the same table, filling
		// the ids the first file did not reach.
		if (!readTexts(table, "/t" + t + "_" + lang + ".txt")) {
			readTexts(table, "/t" + t + "_0.txt");
		}
		this.textTables[t] = table;
		return table;
	}

	/**
	 * Reads "id=value" lines as UTF-8; lines without '=' or with '=' first are skipped. Returns
	 * false on any exception, such as a missing file or an id that is not a number or outside 0 to
	 * 215. Lines stored before the failure stay in the table.
	 */
	private static boolean readTexts(char[][] table, String path) {
		try {
			String text = new String(UiView.readResource(path), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				start = end + 1;
				int split = line.indexOf('=');
				if (split > 0) {
					StringBuffer value = new StringBuffer();
					for (int i = split + 1; i < line.length(); i++) {
						char c = line.charAt(i);
						// A backslash followed by 'n' becomes a line break, and carriage returns
						// are dropped so files with CRLF line ends read the same.
						if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
							value.append('\n');
							i++;
						} else if (c != '\r') {
							value.append(c);
						}
					}
					table[Integer.parseInt(line.substring(0, split).trim())] = value.toString().toCharArray();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns a copy of text id, from the given table or else from the cached table that holds it.
	 */
	public char[] getText(int id, char[][] table, int t) {
		if (id < 0 || id >= textCount) {
			return new char[0];
		}
		char[] text = table != null && id < table.length ? table[id] : null;
		// Tables 0 to 2 are searched in order and loaded on first use. The first table that has
		// the id wins.
		for (int i = 0; text == null && i < 3; i++) {
			if (this.textTables[i] == null) {
				this.loadTextTable(i);
			}
			text = this.textTables[i][id];
		}
		if (text == null) {
			return new char[0];
		}
		// Callers get their own copy, so editing the result cannot change the cached table.
		char[] copy = new char[text.length];
		System.arraycopy(text, 0, copy, 0, text.length);
		return copy;
	}

	/**
	 * Fills %0..%9 from values, then breaks the text at '\n' and wherever a line would be wider
	 * than width.
	 */
	public static char[][] wrapLines(UiView font, char[] text, int width, char[][] values) {
		StringBuffer filled = new StringBuffer();
		for (int i = 0; text != null && i < text.length; i++) {
			// '%' followed by a digit n inserts values[n]. A missing value inserts nothing, and a
			// '%' not followed by a digit stays as it is.
			if (text[i] == '%' && i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
				int n = text[++i] - '0';
				if (values != null && n < values.length && values[n] != null) {
					filled.append(values[n]);
				}
			} else {
				filled.append(text[i]);
			}
		}
		char[] all = filled.toString().toCharArray();
		Vector lines = new Vector();
		int start = 0;
		// Each '\n' starts a new paragraph, and an empty paragraph still gives one empty line. For
		// example, "a\n\nb" gives "a", "" and "b", and a trailing '\n' adds a final empty line.
		do {
			int end = start;
			while (end < all.length && all[end] != '\n') {
				end++;
			}
			int lineStart = start;
			do {
				int lineEnd = lineStart;
				int space = -1;
				// The line grows one character at a time while its width stays within width,
				// remembering the last space it passed.
				while (lineEnd < end && font.stringWidth(all, lineStart, lineEnd + 1 - lineStart) <= width) {
					if (all[lineEnd] == ' ') {
						space = lineEnd;
					}
					lineEnd++;
				}
				if (lineEnd < end) {
					// An overflowing line breaks before its last space. Without a usable space, it
					// breaks where the text stopped fitting, but after at least one character so
					// the loop always moves on.
					lineEnd = space > lineStart ? space : Math.max(lineEnd, lineStart + 1);
				}
				char[] line = new char[lineEnd - lineStart];
				System.arraycopy(all, lineStart, line, 0, line.length);
				lines.addElement(line);
				lineStart = lineEnd;
				// Spaces at the break are dropped, so a continuation line never starts with a
				// space.
				while (lineStart < end && all[lineStart] == ' ') {
					lineStart++;
				}
			} while (lineStart < end);
			start = end + 1;
		} while (start <= all.length);
		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	// Languages

	public static boolean hasSlots() {
		return getSlotCount() > 1;
	}

	public static int getSlotCount() {
		return languageNames.length;
	}

	public char[] getSlotName(int slot) {
		return languageNames[slot].toCharArray();
	}

	public void setLanguage(int lang) {
		this.language = lang;
	}

	public boolean checkSoundSupport() {
		return hasSlots();
	}

	/**
	 * Takes the language the JAD names in UNITYLANGUAGE; without one the player chooses.
	 */
	public boolean isReady() {
		// Only a JAD language that matches one of the five codes is set here. Otherwise language
		// stays -1 for the player to choose.
		if (languageIndex() >= 0) {
			this.setLanguage(languageIndex());
		}
		return true;
	}

	private static int languageIndex() {
		for (int i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].equals(UiView.language.trim().toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	public static boolean hasExtraMenu() {
		return false;
	}

	// Saving

	public void initSave() {
		try {
			// Opening with create set makes both record stores exist before the first save or
			// load.
			RecordStore.openRecordStore("settings", true).closeRecordStore();
			RecordStore.openRecordStore("game", true).closeRecordStore();
		} catch (Throwable t) {
		}
	}

	public boolean saveSettings(int record) {
		return this.save(false);
	}

	public boolean saveHighScores(int record) {
		return this.save(true);
	}

	/**
	 * Writes the game record (name, scores, progress) or the settings record; false when the
	 * phone refuses.
	 */
	private boolean save(boolean game) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (game) {
				this.writeGame(new DataOutputStream(bytes));
			} else {
				this.writeSettings(new DataOutputStream(bytes));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(game ? "game" : "settings", true);
			try {
				// Each store holds one record: the first save adds it as record 1, and later saves
				// overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public void loadSettings() {
		this.load(false);
	}

	public void loadGame() {
		this.load(true);
	}

	/**
	 * Reads the game or the settings record back; without one the defaults stay.
	 */
	private void load(boolean game) {
		try {
			// Any failure, such as an empty or short record, is swallowed and leaves the current
			// values as they are.
			RecordStore store = RecordStore.openRecordStore(game ? "game" : "settings", true);
			try {
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					if (game) {
						this.readGame(in);
					} else {
						this.readSettings(in);
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Throwable t) {
		}
	}

	public void resetCounters() {
	}

	public void setActiveCommand(int command) {
	}

	public void releaseResources() {
	}

	public void unloadA() {
	}

	public void unloadB() {
	}

	public void buildHud() {
	}

	public void handlePending() {
		ImageCache.loadImageTable();
	}

	// Sound and vibration

	public void setSoundCount(int count) {
		// The slot array only grows, and sounds already loaded keep their slots.
		if (this.sounds == null || this.sounds.length < count) {
			byte[][] slots = new byte[count][];
			if (this.sounds != null) {
				System.arraycopy(this.sounds, 0, slots, 0, this.sounds.length);
			}
			this.sounds = slots;
		}
	}

	public boolean hasSound(int slot) {
		return this.sounds != null && slot >= 0 && slot < this.sounds.length && this.sounds[slot] != null;
	}

	public void loadSound(String path, String type, int slot) {
		byte[] data = UiView.readResource(path);
		if (data != null) {
			this.sounds[slot] = data;
			// All slots share one content type, which is the type of the most recently loaded
			// sound.
			this.soundType = type;
		}
	}

	/**
	 * Plays sound slot id; slots 0 to 3 are music and loop.
	 */
	public void playSound(int id, int arg) {
		if (!this.soundOn || !this.hasSound(id)) {
			return;
		}
		// Only one player exists at a time, so starting a sound ends the one before it.
		this.stopAll();
		this.playing = id;
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(this.sounds[id]), this.soundType);
			if (p == null) {
				return;
			}
			p.realize();
			p.prefetch();
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null) {
				// Maps 0 to 255 onto 0 to 100: 255 gives 100 and 128 gives 50.
				control.setLevel(this.volume * 100 / 255);
			}
			// A loop count of -1 repeats without end, so slots 0 to 3 play until stopped, and
			// other slots play once.
			p.setLoopCount(id <= 3 ? -1 : 1);
			this.soundPlayer = p;
			p.start();
		} catch (Throwable t) {
		}
	}

	public void setVolume(int level) {
		this.volume = level;
	}

	public void stopAll() {
		Player p = this.soundPlayer;
		// The field is cleared before stopping, so the player is closed only once, even if stop
		// throws.
		this.soundPlayer = null;
		this.playing = -1;
		if (p != null) {
			try {
				p.stop();
			} catch (Throwable t) {
			}
			p.close();
		}
	}

	public void stopSound(int id) {
		if (id == this.playing) {
			this.stopAll();
		}
	}

	public void setSound(boolean on) {
		this.soundOn = on;
		if (!on) {
			this.stopAll();
		}
	}

	public void setVibration(boolean on) {
		this.vibrationOn = on;
	}

	public static boolean vibrate(int ms) {
		try {
			return Display.getDisplay(AppHost.getInstance()).vibrate(ms);
		} catch (Throwable t) {
			return false;
		}
	}

	public static void openUrl(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			// platformRequest returns true when the request needs the MIDlet to exit first, so the
			// game then shuts itself down.
			if (AppHost.getInstance().platformRequest(url)) {
				AppHost.getInstance().destroyApp(true);
			}
		} catch (Throwable t) {
		}
	}

	// Online

	public boolean isOnline() {
		return this.online;
	}

	public char[] getNickname(boolean shown) {
		return this.connectedUser == null ? new char[0] : this.connectedUser;
	}

	public void cancelRequest() {
		if (this.pendingRequestId != -1) {
			this.netClient.abort(this.pendingRequestId, "", this.netListener);
			this.pendingRequestId = -1;
		}
	}

	public void resetTransaction() {
		this.cancelRequest();
		this.serverMessage = null;
		this.responseCode = 0;
	}

	public void submitScore(int score) {
		this.cancelRequest();
		this.netClient.submitScore(0, "", score, this.netListener);
	}

	/**
	 * Every result clears the pending request, but it is acted on only when state 22 shows the
	 * sub-state that waits for it.
	 */
	private boolean isAwaiting(int subState) {
		this.pendingRequestId = -1;
		return this.menuState == 22 && this.getSubState() == subState;
	}

	private static char[] toChars(String text) {
		return text == null || text.length() == 0 ? null : text.toCharArray();
	}

	public void onLoginResult(int status, int code) {
		if (!this.isAwaiting(23)) {
			return;
		}
		// Success saves the game record and shows 23, status 0 shows 24, and a failure switches to
		// offline play on 28.
		if (status > 0) {
			this.saveHighScores(-1);
			this.showMenu(23);
		} else if (status == 0) {
			this.showMenu(24);
		} else {
			this.playOffline = true;
			this.showMenu(28);
		}
	}

	public void onRegisterResult(int status, String message, int code) {
		// A registration result is accepted from sub-state 25 or 26.
		if (!this.isAwaiting(25) && !this.isAwaiting(26)) {
			return;
		}
		this.serverMessage = toChars(message);
		if (status > 0) {
			this.connectedUser = this.nameInput;
			this.playOffline = false;
			if (this.serverMessage == null) {
				this.serverMessage = new char[0];
			}
			this.saveHighScores(-1);
			this.showMenu(29);
			return;
		}
		// Without a server message, codes of -40 or lower and positive codes become 0. Codes from
		// -39 to 0 then mean offline play. For example, code -12 without a message gives -12 and
		// plays offline; code -45 with a message stays -45 and leaves playOffline as it was.
		this.responseCode = this.serverMessage == null && (code <= -40 || code > 0) ? 0 : code;
		if (this.responseCode <= 0 && this.responseCode > -40) {
			this.playOffline = true;
		}
		this.showMenu(27);
	}

	public void onRatingResult(int status) {
		if (this.isAwaiting(30)) {
			this.showMenu(status > 0 ? 31 : status == 0 ? 32 : 33);
		}
	}

	public void onServiceResult(int status) {
		if (this.isAwaiting(3)) {
			// Success with at least one service shows 37, status 0 or success without services
			// shows 36, and a failure shows 38.
			this.showMenu(status > 0 && serviceNames.size() > 0 ? 37 : status >= 0 ? 36 : 38);
		}
	}

	public void onScoreResult(int status) {
		if (this.isAwaiting(59)) {
			this.showMenu(status < 0 ? 60 : 61);
		}
	}

	public void onStartResult(int status) {
		if (this.isAwaiting(0)) {
			this.showMenu(5);
		}
	}

	public void queueCodeText(int status, int code, String text) {
		// The code and text are kept only while the score upload waits, and onScoreResult then
		// runs its own check.
		if (this.menuState == 22 && this.getSubState() == 59) {
			this.responseCode = code;
			this.serverMessage = toChars(text);
		}
		this.onScoreResult(status);
	}

	public void queueIdText(int status, int code, String text) {
		// The returned user name is kept only after a successful login while the login sub-state
		// waits.
		if (status > 0 && this.menuState == 22 && this.getSubState() == 23) {
			this.connectedUser = text.toCharArray();
		}
		this.onLoginResult(status, code);
	}

	public void queueToggle(int id) {
		this.pendingRequestId = id;
	}

	public void queueChild(int status, UiView table, String text, int code) {
		if (this.isAwaiting(34)) {
			// On failure the score board becomes an empty view, so the board screen never shows
			// old rows.
			this.scoreBoard = status >= 0 && code >= 0 ? table : new UiView();
			this.showMenu(34);
		}
	}

	public void queueFlush(int status) {
		this.onStartResult(status);
	}

	public void queueString(int status, String text) {
	}

	public void queueDimensions(int a, int b) {
	}

	public void queuePosition(int a, int b) {
	}

	public void queueDelete(int status) {
	}

	public void queueList(int status, Vector list) {
		if (this.menuState == 22 && this.getSubState() == 3) {
			serviceNames = list == null ? new Vector() : list;
		}
		this.onServiceResult(status);
	}

	public void queueClear(int status) {
		this.onRatingResult(status);
	}

	public void queueLabeledText(int status, String label, String text) {
	}

	public void queueLabeledValue(int status, String label, int value) {
		this.onRegisterResult(status, label, value);
	}

	public void setDefault(Object value) {
	}

	// Game

	public static boolean pauseRequested;
	public static Entity[] entities = new Entity[256];
	public static int entityCount;
	public static Entity player;
	public static UiView[] pathNodes = new UiView[150];
	public static UiView startNode;
	public static UiView exitNode;
	public static UiView cameraNode;
	public static UiView targetNode;
	public static int[] counters = new int[4];
	public static int[] savedIds = new int[6];
	public static int savedCount;
	public static boolean panToStart;
	public static boolean markEntities;
	public static int levelIndex;
	public static boolean levelArg;
	public static int currentSlot;
	public static int currentLevel;
	public static int selectedLevel;
	public static boolean levelSelectMode;
	// Saved: [1] level to continue, [2] money, [3..5] bought hit points, jump and speed
	// upgrades, [6] score, [12] highest level done, [22] next level for Continue
	public static int[] progress = new int[29];
	public static boolean[] levelFlags = new boolean[12];
	// [0]/[1] enemies defeated/total, [2]/[3] marked enemies, [4]/[5] coins, [6] money earned
	public static int[] levelStats = new int[9];
	public static int money;
	public static int itemsFound;
	public static int extrasFound;
	// 0 camera pan, 1 play, 2 level complete, 3 dying, 11 last level complete
	public static int phase;
	public static boolean musicPending;
	public static boolean reloadPending;

	// Entities the player collects or is hurt by on contact
	public static Entity[] contacts = new Entity[256];
	public static int contactCount;
	public static int phaseTimer;
	public static int hitPoints;
	public static int hurtTimer;

	// Shop rows 6, 7 and 8 sell the upgrades priced in these GameEntity.views rows
	private static final int[] shopRows = {14, 12, 13};

	public abstract UiView buildMenuFor(int id, int back);

	public abstract void handleCommand(UiView menu, int command);

	public static boolean spawnEntity(int category, int subtype, int id, int x, int y) {
		return spawnEntity(category, subtype, id, x, y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Adds an entity at (x, y) with the bounds of its animation and a view showing sequence
	 * subtype (category 0 and 9: sequence 0). a5..a13 are kept in params[16..24].
	 */
	public static boolean spawnEntity(int category, int subtype, int id, int x, int y, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13) {
		// The pool holds 256 entities, and later spawns fail once it is full.
		if (entityCount >= entities.length) {
			return false;
		}
		Entity e = new Entity();
		e.cat = category;
		e.sub = subtype;
		e.id = id;
		e.posX = x;
		e.posY = y;
		// The nine extra arguments go to params[16] to params[24], in order.
		int[] a = {a5, a6, a7, a8, a9, a10, a11, a12, a13};
		System.arraycopy(a, 0, e.params, 16, a.length);
		int anim;
		int seq = subtype;
		// The category picks the animation: 0 uses 0 for subtype 0 and 1 otherwise, 2 uses 5, 6
		// uses 4, 7 uses 3, 9 uses 6, and any other category uses 9. Categories 0, 9 and the
		// default show sequence 0; the rest show their subtype.
		switch (category) {
			case 0:
				anim = subtype == 0 ? 0 : 1;
				seq = 0;
				break;
			case 2:
				anim = 5;
				break;
			case 6:
				anim = 4;
				break;
			case 7:
				anim = 3;
				break;
			case 9:
				anim = 6;
				seq = 0;
				break;
			default:
				anim = 9;
				seq = 0;
				break;
		}
		// Animation bounds are shifted left 8, to the same scale by 256 as the positions and
		// speeds.
		e.bounds[0] = UiView.maxX[anim] << 8;
		e.bounds[1] = UiView.maxY[anim] << 8;
		e.bounds[2] = UiView.widths[anim] << 8;
		e.bounds[3] = UiView.heights[anim] << 8;
		// Spawned enemies (category 0, subtype 3 or more) and coins (category 7 other than 14) are
		// counted as level totals for the HUD.
		if (category == 0 && subtype >= 3) {
			counters[1]++;
		}
		if (category == 7 && subtype != 14) {
			levelStats[5]++;
		}
		// When the view pool is full, the entity gets no view and is neither animated nor drawn.
		if (UiView.viewCount < UiView.views.length) {
			e.view = UiView.acquireView(anim);
			e.view.setFrame(seq);
		}
		entities[entityCount++] = e;
		return true;
	}

	public static void registerEntity(int flag, Entity e) {
		e.setFlag(flag);
		if (contactCount < contacts.length) {
			contacts[contactCount++] = e;
		}
	}

	public static void createNode(int n, int x, int y) {
		// Node numbers start at 1, so node n goes in pathNodes[n - 1].
		pathNodes[n - 1] = new UiView(true);
		pathNodes[n - 1].setPosition(n, x, y);
	}

	public static int getCameraOffset(int axis) {
		// Horizontally the camera centres on the player; vertically it aims 24 units above,
		// shifted left 8 to the position scale.
		return axis == 0 ? 0 : -24 << 8;
	}

	public static void notifyLevel(int event) {
	}

	public static void resetSaveData() {
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
		}
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = false;
		}
	}

	public static void resetGame() {
		resetSaveData();
		money = 0;
	}

	public static void loadAssets() {
		UiView.initViewport();
	}

	/**
	 * Event 20 (and leaving to the main menu): drops the last level's entities and picks the level
	 * to load.
	 */
	public static void initGame() {
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].view != null) {
				UiView.removeView(entities[i].view);
			}
			entities[i] = null;
		}
		for (int i = 0; i < contactCount; i++) {
			contacts[i] = null;
		}
		entityCount = 0;
		contactCount = 0;
		player = null;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		savedCount = 0;
		// Continues the current level, or the selected one after resetLevel set currentLevel to
		// -1. Money is restored from the saved value.
		int lvl = currentLevel >= 0 ? currentLevel : selectedLevel;
		currentLevel = currentSlot = levelIndex = lvl;
		levelArg = true;
		progress[1] = lvl;
		money = progress[2];
	}

	public static void resetLevel() {
		UiView.tileImage = null;
		UiView.primarySegments = null;
		UiView.secondarySegments = null;
		initBoard();
		phase = 0;
		// Setting -1 makes the next initGame start selectedLevel.
		currentLevel = -1;
		System.gc();
	}

	public static void initBoard() {
		startNode = exitNode = cameraNode = targetNode = null;
		for (int i = 0; i < pathNodes.length; i++) {
			pathNodes[i] = null;
		}
	}

	public static void initScores() {
		for (int i = 0; i < levelStats.length; i++) {
			levelStats[i] = 0;
		}
		itemsFound = 0;
		extrasFound = 0;
		phaseTimer = 0;
		hurtTimer = 0;
	}

	public static void initAudio() {
		musicPending = false;
	}

	public static void initPlayer() {
		// Hit points are 2 plus the bought hit point upgrades; for example, 2 upgrades give 4.
		hitPoints = 2 + progress[3];
		if (player != null) {
			player.dir = 1;
		}
		levelStats[1] = counters[1];
		levelStats[3] = UiView.markedTotal;
		// The exit node stores its position in speed (x) and frameIndex (y), and an active
		// category 9 entity is spawned there.
		if (exitNode != null) {
			spawnEntity(9, 0, 0, exitNode.speed, exitNode.frameIndex);
			entities[entityCount - 1].active = true;
		}
		phase = panToStart ? 0 : 1;
	}

	public static void initExtra() {
		UiView.scrollMap();
	}

	public static void tickAudio() {
	}

	/**
	 * Moves e by its speed and gravity against the level's segments: vertical segments block it
	 * sideways, the others carry it when it comes down on them. Returns true when a wall stopped it.
	 */
	private static boolean moveEntity(Entity e) {
		int half = e.bounds[2] >> 1;
		int x = e.posX + e.vx;
		boolean hit = false;
		int[] seg = UiView.primarySegments;
		// Segments take 6 ints each, of which the first four are x1, y1, x2, y2. A segment with x1
		// equal to x2 is a wall, and it blocks only when the entity's height overlaps the wall's
		// span.
		for (int i = 0; seg != null && i + 5 < seg.length; i += 6) {
			if (seg[i] == seg[i + 2] && e.posY > Math.min(seg[i + 1], seg[i + 3]) && e.posY - e.bounds[3] < Math.max(seg[i + 1], seg[i + 3])) {
				// A wall stops the entity only when it crosses the wall this tick. It then ends
				// flush with the wall, half its width away.
				if (e.vx > 0 && e.posX + half <= seg[i] && x + half > seg[i]) {
					x = seg[i] - half;
					hit = true;
				} else if (e.vx < 0 && e.posX - half >= seg[i] && x - half < seg[i]) {
					x = seg[i] + half;
					hit = true;
				}
			}
		}
		// Gravity adds 192 per tick and speed is capped at 8 << 8 (2048), so a fall reaches full
		// speed after about 11 ticks.
		e.vy = Math.min(e.vy + 192, 8 << 8);
		int y = e.posY + e.vy;
		e.grounded = false;
		for (int k = 0; k < 2; k++) {
			seg = k == 0 ? UiView.primarySegments : UiView.secondarySegments;
			for (int i = 0; seg != null && i + 5 < seg.length; i += 6) {
				if (seg[i] < seg[i + 2] && x >= seg[i] && x <= seg[i + 2]) {
					// The floor height under x is interpolated along the segment. For a segment
					// from (0, 1000) to (1000, 2000), x = 500 gives 1000 + 1000 * 500 / 1000 =
					// 1500. The long product avoids overflow on large positions.
					int sy = seg[i + 1] + (int) ((long) (seg[i + 3] - seg[i + 1]) * (x - seg[i]) / (seg[i + 2] - seg[i]));
					// The entity lands only when it starts no more than 1024 below the floor and
					// ends on or below it. It can step onto a slightly higher slope but never
					// snaps up through a floor from far below.
					if (e.posY <= sy + 1024 && y >= sy) {
						y = sy;
						e.vy = 0;
						e.grounded = true;
					}
				}
			}
		}
		e.posX = x;
		e.posY = y;
		return hit;
	}

	private static boolean touches(Entity a, Entity b) {
		return ImageCache.rectsOverlap(a.posX + a.bounds[0] - a.bounds[2], a.posY + a.bounds[1] - a.bounds[3], a.bounds[2], a.bounds[3],
				b.posX + b.bounds[0] - b.bounds[2], b.posY + b.bounds[1] - b.bounds[3], b.bounds[2], b.bounds[3]);
	}

	private static void remove(Entity e) {
		if (e.view != null) {
			UiView.removeView(e.view);
			e.view = null;
		}
		e.active = false;
	}

	private static void hurt(boolean kill) {
		// A hit is ignored while the 30-tick recovery runs, but a kill always goes through.
		if (hurtTimer > 0 && !kill) {
			return;
		}
		GameScreen.requestVibration(300);
		hitPoints = kill ? 0 : hitPoints - 1;
		hurtTimer = 30;
		if (hitPoints <= 0) {
			phase = 3;
			phaseTimer = 0;
			GameScreen.requestSound(5, 255);
		} else {
			// A hit that is not fatal bounces the player up.
			player.vy = -4 << 8;
		}
	}

	/**
	 * Level complete: adds the level's money and score, marks the level done and saves.
	 */
	private void completeLevel() {
		int cur = currentLevel;
		// The level after 11 is capped at 11, and finishing level 11 enters phase 11 instead of 2.
		int next = Math.min(cur + 1, 11);
		phase = cur >= 11 ? 11 : 2;
		phaseTimer = 0;
		musicPending = true;
		GameScreen.requestSound(4, 255);
		money += levelStats[6];
		progress[2] = money;
		// Score adds the money earned, 100 per defeated enemy and 1000 for finishing. For example,
		// 250 earned with 3 enemies adds 1550.
		progress[6] += levelStats[6] + 100 * levelStats[0] + 1000;
		levelFlags[cur] = true;
		progress[22] = Math.max(progress[22], next);
		progress[12] = Math.max(progress[12], cur);
		progress[1] = next;
		this.saveHighScores(-1);
	}

	/**
	 * Game tick of app state 9: pause, player, actors, contacts, exit, animation and camera.
	 */
	public void updateGame() {
		int keys = GameScreen.currentKeys;
		// Key codes -6 and -7, or a pause request from a resume, push pause state 7 before
		// anything moves.
		if (pauseRequested || keys == -6 || keys == -7) {
			pauseRequested = false;
			this.pushState(7);
			return;
		}
		Entity p = player;
		if (p == null) {
			return;
		}
		// Phase 0 only pans the camera to the player and starts play once the scroll has stopped.
		if (phase == 0) {
			UiView.setCameraTarget(p.posX + getCameraOffset(0), p.posY + getCameraOffset(1));
			UiView.updateScroll();
			UiView.scrollMap();
			if (!UiView.isMoving()) {
				UiView.setAlpha(80);
				phase = 1;
			}
			return;
		}
		if (phase == 1) {
			// Shifting binds after the addition, so speed is (3 + speed upgrades) << 8; 2 upgrades
			// give 1280 per tick.
			int speed = 3 + progress[5] << 8;
			if (keys == 5 || keys == 6) {
				p.dir = -1;
			} else if (keys == 3 || keys == 7) {
				p.dir = 1;
			}
			// Keys 5 and 3 walk, and 6 and 7 turn and jump diagonally. On the ground without a
			// walk key the player stops, while in the air they keep their speed.
			if (keys == 5 || keys == 3) {
				p.vx = p.dir * speed;
			} else if (p.grounded) {
				p.vx = 0;
			}
			// A jump needs the ground; key 2 jumps straight up, and the others jump in the facing
			// direction.
			if (p.grounded && (keys == 1 || keys == 2 || keys == 6 || keys == 7)) {
				p.vy = -(9 + progress[4]) << 8;
				p.vx = keys == 2 ? 0 : p.dir * speed;
			}
			int oldY = p.posY;
			moveEntity(p);
			if (hurtTimer > 0) {
				hurtTimer--;
			}
			for (int i = 0; i < entityCount; i++) {
				Entity e = entities[i];
				// Only live enemies (category 0, subtype 3 or more) walk and fight. A defeated one
				// stays for 10 more ticks, then is removed.
				if (!e.active || e.cat != 0 || e.sub < 3) {
					continue;
				}
				if (e.state != 0) {
					if (++e.timer > 10) {
						remove(e);
					}
					continue;
				}
				int x = e.posX;
				int y = e.posY;
				boolean wasGrounded = e.grounded;
				e.vx = e.dir << 8;
				// An enemy turns when it hits a wall or walks off a ledge. Off a ledge it is put
				// back where it stood, so it stays on its platform.
				if (moveEntity(e) || wasGrounded && !e.grounded) {
					if (!e.grounded) {
						e.posX = x;
						e.posY = y;
						e.vy = 0;
						e.grounded = true;
					}
					e.dir = -e.dir;
				}
				if (hurtTimer == 0 && touches(p, e)) {
					// A stomp needs the player falling, with their previous y no more than 6 << 8
					// below the enemy's top. Any other touch hurts the player.
					if (p.vy > 0 && oldY <= e.posY - e.bounds[3] + (6 << 8)) {
						e.state = 1;
						if (e.view != null) {
							e.view.setFrame(1);
						}
						levelStats[0]++;
						// Flag 65536 marks the enemy for the marked-enemy count.
						if ((e.flags & 65536) != 0) {
							levelStats[2]++;
						}
						p.vy = -6 << 8;
					} else {
						hurt(false);
					}
				}
			}
			// The loop stops as soon as a kill changes the phase, so nothing is collected after
			// death.
			for (int i = 0; i < contactCount && phase == 1; i++) {
				Entity e = contacts[i];
				if (!e.active || !touches(p, e)) {
					continue;
				}
				if (e.cat == 7) {
					if (e.sub == 14) {
						extrasFound++;
					} else {
						levelStats[4]++;
					}
					// Column 0 of the item's GameEntity.views row is the money it is worth; extras
					// (sub 14) are counted apart from coins.
					levelStats[6] += GameEntity.views[e.sub][0];
					remove(e);
				} else if (e.cat == 6 && (e.sub == 31 || e.sub == 32)) {
					itemsFound++;
					remove(e);
				} else if (e.cat == 6 && (e.sub == 0 || e.sub == 1 || e.sub == 4 || e.sub == 5)) {
					hurt(true);
				}
			}
			// Falling below the map kills the player.
			if (phase == 1 && p.posY > UiView.mapPixelHeight) {
				hurt(true);
			}
			// The level ends when the player is within 12 << 8 of the exit horizontally and 24 <<
			// 8 vertically.
			if (phase == 1 && exitNode != null && Math.abs(p.posX - exitNode.speed) < 12 << 8 && Math.abs(p.posY - exitNode.frameIndex) < 24 << 8) {
				this.completeLevel();
			}
		} else {
			p.vx = 0;
			moveEntity(p);
			// After death the next state comes after 20 ticks, and after a finish after 30, with a
			// different key code set for each.
			if (++phaseTimer > (phase == 3 ? 20 : 30)) {
				GameScreen.setLastKeyCode(phase == 3 ? 57 : 56);
				this.pushState(8);
				return;
			}
		}
		if (p.view != null) {
			// The frame follows the state: 3 dying, 2 in the air, 1 moving, 0 standing.
			p.view.setFrame(phase == 3 ? 3 : !p.grounded ? 2 : p.vx != 0 ? 1 : 0);
		}
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].active && entities[i].view != null) {
				entities[i].view.advanceAnim();
			}
		}
		UiView.setCameraTarget(p.posX + getCameraOffset(0), p.posY + getCameraOffset(1));
		UiView.updateScroll();
		UiView.scrollMap();
	}

	/**
	 * Draws the level: map, entities (the player last, blinking while hurt) and the HUD bar.
	 */
	public void drawLevel(Graphics g) {
		UiView.drawMap(g);
		for (int i = 0; i <= entityCount; i++) {
			Entity e = i < entityCount ? entities[i] : player;
			// The player is skipped inside the list and drawn last, at i == entityCount. While
			// hurt, they are hidden on ticks where bit 1 of hurtTimer is set, so they blink two
			// ticks on and two off.
			if (e == null || !e.active || e.view == null || e == player && (i < entityCount || hurtTimer > 0 && phase != 3 && (hurtTimer & 2) != 0)) {
				continue;
			}
			e.view.draw(UiView.toScreenX(e.posX), UiView.toScreenY(e.posY) + 20, g);
		}
		GameScreen.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, 20);
		char[][] values = new char[4][];
		// During play the shown money includes the unbanked earnings. In phases 2 and 11,
		// completeLevel has already added them, so they are not added twice.
		values[0] = String.valueOf(money + (phase == 2 || phase == 11 ? 0 : levelStats[6])).toCharArray();
		values[1] = (levelStats[4] + extrasFound + itemsFound + "/" + (levelStats[5] + UiView.extrasTotal + UiView.itemsTotal)).toCharArray();
		values[2] = String.valueOf(currentLevel).toCharArray();
		values[3] = String.valueOf(Math.max(0, hitPoints)).toCharArray();
		// HUD text 12 is filled with %0 money, %1 collected/total, %2 level and %3 hit points, and
		// only its first line is drawn.
		char[] text = wrapLines(this.hudFont, this.getText(12, this.getCommonTexts(), 0), 1000, values)[0];
		this.hudFont.drawChars(g, text, 0, text.length, 4, 4, 20);
	}

	public UiView createMenu(int id) {
		switch (id) {
			case 39: {
				char[][] texts = this.getCommonTexts();
				// Pause menu rows: value 0 resumes, 3 toggles sound, 5 quits, and the others open
				// menus 41, 44 and 45.
				this.beginMenu(39, -2, this.getText(6, texts, 0), -2, -1, this.getSelectCommand(), this.getBackCommand());
				this.addMenuItem(39, 0, this.getText(63, null, 1), null, -1);
				this.addMenuItem(39, 1, this.getText(2, texts, 0), null, 41);
				this.addMenuItem(39, 2, this.getText(22, texts, 0), null, 44);
				this.addMenuItem(39, 3, this.getText(this.soundOn ? 26 : 27, texts, 0), null, -1);
				this.addMenuItem(39, 4, this.getText(3, texts, 0), null, 45);
				this.addMenuItem(39, 5, this.getText(4, texts, 0), null, -1);
				return this.finishMenu();
			}
			case 45:
			case 49: {
				boolean paused = id == 45;
				char[] title = (new String(this.getText(3, this.getCommonTexts(), 0)) + "  $" + money).toCharArray();
				this.beginMenu(id, -2, title, -2, paused ? 39 : -1, this.getSelectCommand(), paused ? this.getBackCommand() : null);
				char[][] price = new char[1][];
				for (int i = 0; i < 3; i++) {
					// Each upgrade sells until it has been bought 3 times. Its price is column 11
					// of its GameEntity.views row, filled in as %0.
					if (progress[3 + i] < 3) {
						price[0] = String.valueOf(GameEntity.views[shopRows[i]][11]).toCharArray();
						this.addMenuItem(id, 6 + i, this.getText(153 + i, this.getMenuTexts(), 2), price, -1);
					}
				}
				// The last row returns to the pause menu from shop 45, or continues to the next
				// level from shop 49.
				this.addMenuItem(id, 0, this.getText(paused ? 15 : 7, this.getCommonTexts(), 0), null, paused ? 39 : -1);
				return this.finishMenu();
			}
			case 41:
			case 44:
				return this.buildMenuFor(id, 39);
			case 14:
			case 15:
			case 16:
				return this.buildMenuFor(id, 44);
			case 54:
			case 56:
			case 57:
				return this.buildMenuFor(id, -1);
			default:
				return this.currentMenu;
		}
	}

	/**
	 * Select on a row of the pause and end-of-level menus whose row target is -1.
	 */
	public void handleItem(UiView menu, int id) {
		int row = menu.getCurrentIndex();
		int value = menu.getCellValue(row);
		switch (id) {
			case 39:
				if (value == 0) {
					this.dispatchItem(39, null);
				} else if (value == 3) {
					this.setSound(!this.soundOn);
					this.saveSettings(-1);
					GameScreen.resumeMusic = this.soundOn;
					this.showMenu(39);
					this.currentMenu.setCurrentIndex(row);
				} else if (value == 5) {
					this.popState();
					this.replaceState(3);
				}
				return;
			case 41:
				this.showMenu(39);
				return;
			case 14:
			case 15:
			case 16:
				this.handleCommand(menu, id);
				return;
			case 45:
			case 49:
				if (value >= 6 && value <= 8) {
					int price = GameEntity.views[shopRows[value - 6]][11];
					// A purchase needs enough money. Values 6, 7 and 8 raise progress[3], [4] and
					// [5]. A hit point upgrade also heals at once.
					if (money >= price) {
						money -= price;
						progress[2] = money;
						progress[value - 3]++;
						if (value == 6) {
							hitPoints++;
						}
						this.saveHighScores(-1);
					}
					this.showMenu(id);
					// Rebuilt to refresh money and prices. The row is clamped, because the last
					// purchase of an upgrade removes its row.
					this.currentMenu.setCurrentIndex(Math.min(row, this.currentMenu.getCells().length - 1));
				} else if (id == 49) {
					selectedLevel = currentLevel + 1;
					currentLevel = -1;
					this.popState();
					this.replaceState(10);
				}
				return;
			case 54:
				// After the last level the score is recorded. The demo stops after level 3;
				// otherwise the shop opens.
				if (currentLevel >= 11) {
					this.recordScore(this.getPlayerName(), progress[6]);
					this.init(5);
					this.popState();
					this.replaceState(4);
				} else if (GameScreen.demoMode && currentLevel >= 3) {
					this.popState();
					this.replaceState(3);
				} else {
					this.showMenu(49);
				}
				return;
			case 57:
				this.dispatchItem(57, this.getNextCommand());
				return;
			default:
				return;
		}
	}

	/**
	 * Soft keys with target -1: Back in the pause menu resumes, Next/Back after a death retries or
	 * quits.
	 */
	public void dispatchItem(int id, Object command) {
		if (id == 39) {
			GameScreen.resumeMusic = this.soundOn;
			this.popState();
		} else if (id == 57) {
			this.popState();
			// Next retries with the level flag set; any other command leaves to state 3.
			if (command == this.getNextCommand()) {
				levelArg = true;
				this.replaceState(10);
			} else {
				this.replaceState(3);
			}
		}
	}
}
