package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started the way a phone starts it: the JAR in MicroEmulator's Headless mode, inside this
 * JVM. The game's classes live in the emulator's own class loader, so they are read and driven
 * through reflection: keys go to the canvas, fields are read back.
 */
final class Phone {
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private static Phone last;

	final MIDlet midlet;
	final Canvas canvas;

	private Phone(MIDlet midlet, Canvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	static final File home = new File("target/test-home").getAbsoluteFile();

	/**
	 * Starts the game with the default JAD plus the given lines. With keepData the record stores
	 * are files under target/test-home that a later start finds again, as after a restart of the
	 * phone; without, they start empty in memory.
	 */
	static Phone start(boolean keepData, String... jadLines) throws Exception {
		File jad = new File(home, "test.jad");
		home.mkdirs();
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("emulator/game.jad").toPath()), "UTF-8"));
		for (String line : jadLines) {
			out.write(line + "\n");
		}
		out.close();
		System.setProperty("user.home", home.getPath());
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (last != null) {
			last.set("running", Boolean.FALSE);
		}
		final String[] args = {"--device", "phone/device.xml", "--propertiesjad", jad.getPath(), "--rms", keepData ? "file" : "memory", "--appclasspath", "target/classes", "unnamed.AppHost"};
		Thread t = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		Object screen = null;
		while (screen == null) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != old && midlet != null && midlet.getClass().getName().equals("unnamed.AppHost")) {
				screen = field(midlet.getClass(), "screen").get(midlet);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		last = new Phone(MIDletBridge.getCurrentMIDlet(), (Canvas) screen);
		return last;
	}

	/**
	 * Waits for the start-up to end at the sound prompt (menu 1), choosing language index lang if
	 * the chooser shows, then answers the prompt with No and skips the licensor and developer
	 * screens down to the main menu (menu 5).
	 */
	void toMainMenu() throws Exception {
		waitMenu(1, 0);
		if (menu() == 0) {
			key(FIRE);
			waitMenu(1);
		}
		key(SOFT_RIGHT);
		pastLicensorToMainMenu();
	}

	/** From the licensor screen (menu 4) with a key each past it, the developer and the title. */
	void pastLicensorToMainMenu() throws Exception {
		waitMenu(4);
		key(FIRE);
		waitState(2);
		key(FIRE);
		waitMenu(3);
		key(FIRE);
		waitMenu(5);
	}

	void key(int code) throws Exception {
		call("keyPressed", code);
		Thread.sleep(150);
		call("keyReleased", code);
		Thread.sleep(150);
	}

	/** Holds a key for ms milliseconds. */
	void hold(int code, int ms) throws Exception {
		call("keyPressed", code);
		Thread.sleep(ms);
		call("keyReleased", code);
		Thread.sleep(100);
	}

	void call(String name, int code) throws Exception {
		Method m = Canvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(this.canvas, code);
	}

	/** Types text on the keypad with multi-tap, e.g. "22" for B. */
	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			if (keys.charAt(i) == ' ') {
				Thread.sleep(1100);
			} else {
				key(keys.charAt(i));
			}
		}
	}

	/** Moves down the list shown to the row that starts with label and selects it. */
	void choose(String label) throws Exception {
		for (int i = 0; i < 12 && !this.text().split("\n")[this.row()].startsWith(label); i++) {
			this.key(DOWN);
		}
		this.key(FIRE);
	}

	int row() throws Exception {
		Object menu = get("currentMenu");
		return ((Integer) menu.getClass().getMethod("getCurrentIndex").invoke(menu)).intValue();
	}

	/** Paints the canvas the way the phone does, into an image of the screen's size. */
	Image paint() throws Exception {
		Image image = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
		Method m = this.canvas.getClass().getSuperclass().getSuperclass().getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(this.canvas, image.getGraphics());
		return image;
	}

	/** Puts the player on the level's exit; the next frame completes the level. */
	void toExit() throws Exception {
		Object exit = getStatic("BaseCanvas", "exitNode");
		Object player = getStatic("BaseCanvas", "player");
		player.getClass().getField("posX").setInt(player, exit.getClass().getField("speed").getInt(exit));
		player.getClass().getField("posY").setInt(player, exit.getClass().getField("frameIndex").getInt(exit));
	}

	/** From the level's info screen (8) with OK into play (9). */
	void startLevel() throws Exception {
		waitMenu(8);
		key(SOFT_LEFT);
		waitState(9);
	}

	/** From play through the exit, Level complete (56) and Results (54), to what follows them. */
	void finishLevel() throws Exception {
		toExit();
		waitMenu(56);
		key(SOFT_LEFT);
		waitMenu(54);
		key(SOFT_LEFT);
	}

	int menu() throws Exception {
		return ((Integer) get("menuState")).intValue();
	}

	/** The top of GameScreen's state stack. */
	int state() throws Exception {
		int[] stack = (int[]) get("stateStack");
		return stack[((Integer) get("stackTop")).intValue()];
	}

	void waitMenu(int... ids) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			int m = menu();
			for (int id : ids) {
				if (m == id) {
					Thread.sleep(200);
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("menu " + m + " instead of " + java.util.Arrays.toString(ids) + " in state " + state());
			}
			Thread.sleep(50);
		}
	}

	void waitState(int id) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (state() != id) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " instead of " + id);
			}
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	/** The text of the rows of the menu shown, one row a line. */
	String text() throws Exception {
		Object menu = get("currentMenu");
		char[][][] cells = (char[][][]) menu.getClass().getMethod("getCells").invoke(menu);
		StringBuffer all = new StringBuffer();
		for (char[][] row : cells) {
			for (char[] line : row) {
				all.append(line).append(' ');
			}
			all.append('\n');
		}
		return all.toString();
	}

	/** The label of a soft key of the menu shown, or null. */
	String softKey(boolean left) throws Exception {
		char[] label = (char[]) get(left ? "leftSoftKey" : "rightSoftKey");
		return label == null ? null : new String(label);
	}

	Object get(String name) throws Exception {
		return field(this.canvas.getClass(), name).get(this.canvas);
	}

	void set(String name, Object value) throws Exception {
		field(this.canvas.getClass(), name).set(this.canvas, value);
	}

	/** A static field of a game class. */
	Object getStatic(String className, String name) throws Exception {
		return field(gameClass(className), name).get(null);
	}

	void setStatic(String className, String name, Object value) throws Exception {
		field(gameClass(className), name).set(null, value);
	}

	Class<?> gameClass(String name) throws Exception {
		return Class.forName("unnamed." + name, true, this.canvas.getClass().getClassLoader());
	}

	/** Calls a method of the canvas with the given arguments. */
	Object invoke(String name, Object... args) throws Exception {
		for (Class<?> c = this.canvas.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(this.canvas, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
