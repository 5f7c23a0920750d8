/*
 * Drives the MIDlet through its front end under MicroEmulator, using the Phone helper to start it,
 * press keys and read menus, states and fields. Each test starts a fresh run. All tests except the
 * first pass "UNITYLANGUAGE: en", and with it the first wait is for menu 1 rather than the
 * language menu 0. Tests that change the emulator or display restore it in a finally block, so the
 * next test sees the normal device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The start, the menus and the screens around them, run as a player runs them.
 */
public class FrontEndTest {
	@Test
	public void startGoesThroughLanguagesPromptLicensorDeveloperAndTitleToMainMenu() throws Exception {
		Phone phone = Phone.start(false);
		phone.waitMenu(0);
		// Each language entry ends in a space before its newline, and the menu text is compared
		// with that exact form.
		assertEquals("English \nFran\u00e7ais \nItaliano \nDeutsch \nEspa\u00f1ol \n", phone.text());
		phone.key(Phone.DOWN);
		// DOWN then FIRE picks the second entry, so the prompt and main menu that follow must be
		// in French.
		phone.key(Phone.FIRE);
		phone.waitMenu(1);
		assertTrue(phone.text(), phone.text().startsWith("Activer le son ?"));
		phone.key(Phone.SOFT_RIGHT);
		phone.pastLicensorToMainMenu();
		assertTrue(phone.text(), phone.text().startsWith("Choix du niveau \nNouvelle partie \nOptions \nPlus de jeux"));
	}

	@Test
	public void soundPromptCountsDownAndGoesOnByItself() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.waitMenu(1);
		String before = phone.text();
		// The prompt text must change within 2.2 seconds, which shows the countdown running
		// without any key.
		Thread.sleep(2200);
		assertFalse(before.equals(phone.text()));
		phone.waitMenu(4);
		// Leaving the prompt unanswered until it moves on by itself must leave the sound off.
		assertFalse((Boolean) phone.get("soundOn"));
	}

	@Test
	public void mainMenuMovesWithUpDownAndOpensAndLeavesOptions() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		assertEquals("OK", phone.softKey(true));
		assertEquals("Exit", phone.softKey(false));
		phone.key(Phone.UP);
		// The main menu starts on row 0, and UP from there wraps to the last row, 6.
		assertEquals(6, phone.row());
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		// Three DOWN presses from row 6 wrap through 0 and 1 to row 2.
		assertEquals(2, phone.row());
		phone.key(Phone.FIRE);
		phone.waitMenu(6);
		assertEquals("Back", phone.softKey(false));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
		phone.key(Phone.SOFT_RIGHT);
		// SOFT_RIGHT on the main menu itself opens menu 17, the same menu Exit opens, and a second
		// SOFT_RIGHT backs out of it.
		phone.waitMenu(17);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
	}

	@Test
	public void highScoresShowTheDefaultTable() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("High scores");
		phone.waitMenu(11);
		String[] rows = phone.text().split("\n");
		assertEquals(10, rows.length);
		// The rows keep a trailing space, and the first and tenth rows fix the ends of the default
		// table.
		assertEquals("1. ACE - 120000 ", rows[0]);
		assertEquals("10. NEW - 1000 ", rows[9]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
	}

	@Test
	public void helpPagesScrollAndAboutNamesTheMidlet() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("Help");
		phone.waitMenu(13);
		assertEquals("How to play \nControls \nAbout \nBack \n", phone.text());
		phone.key(Phone.FIRE);
		phone.waitMenu(14);
		assertFalse((Boolean) phone.invoke("isScrolledToBottom"));
		phone.key(Phone.FIRE);
		// The first FIRE on a page that is not at its bottom scrolls it and stays on menu 14.
		assertEquals(14, phone.menu());
		assertTrue((Boolean) phone.invoke("isScrolledToBottom"));
		phone.key(Phone.FIRE);
		phone.waitMenu(13);
		phone.choose("About");
		phone.waitMenu(16);
		// The (?s) flag lets the rest of the about text span several lines after the fixed title
		// and version.
		assertTrue(phone.text(), phone.text().matches("Platform Game Version 1\\.0\\.0 +\u00a9 Unnamed Games (?s).*"));
	}

	@Test
	public void moreGamesAsksThenHandsTheCatalogueToThePhone() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		final List<Object> urls = new ArrayList<Object>();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// The proxy records the argument of every platformRequest and still passes each call on to
		// the real emulator, so the MIDlet behaves as before.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("platformRequest")) {
					urls.add(args[0]);
				}
				return method.invoke(emulator, args);
			}
		}));
		try {
			phone.choose("More games");
			phone.waitMenu(10);
			phone.key(Phone.SOFT_RIGHT);
			phone.waitMenu(5);
			// Declining with SOFT_RIGHT must not hand any address to the phone.
			assertTrue(urls.isEmpty());
			phone.choose("More games");
			phone.waitMenu(10);
			phone.key(Phone.SOFT_LEFT);
			phone.waitMenu(5);
			assertEquals("http://localhost:8080/catalog", urls.get(0));
		} finally {
			// The real emulator is put back even if an assertion fails, so later tests do not keep
			// the recording proxy.
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("Exit");
		phone.waitMenu(17);
		phone.key(Phone.SOFT_LEFT);
		// The pause gives the MIDlet time to clear its running flag after the confirmation.
		Thread.sleep(500);
		assertFalse((Boolean) phone.get("running"));
	}

	@Test
	public void landscapeShowsTheMessageAndPortraitPausesTheTimedScreen() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.waitMenu(1);
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle portrait = display.getDisplayRectangle();
		try {
			// Switching to a 320 by 240 display and calling sizeChanged makes the canvas see a
			// landscape screen.
			display.setDisplayRectangle(rectangle(320, 240));
			display.setDisplayPaintable(rectangle(320, 240));
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
			Image shown = phone.paint();
			assertTrue((Boolean) phone.getStatic("GameScreen", "needsPortrait"));
			int[] pixel = new int[1];
			shown.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			// The mask drops the alpha byte, so the top-left pixel of the frame painted in
			// landscape must be black.
			assertEquals(0, pixel[0] & 0xFFFFFF);
		} finally {
			display.setDisplayRectangle(portrait);
			display.setDisplayPaintable(portrait);
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		}
		phone.paint();
		assertFalse((Boolean) phone.getStatic("GameScreen", "needsPortrait"));
		// After turning back to portrait, the timed screen waits in state 13 and only a key moves
		// it on to state 5.
		phone.waitState(13);
		phone.key(Phone.FIRE);
		phone.waitState(5);
		assertEquals(1, phone.menu());
	}

	@Test
	public void hidingTheMidletPausesTheTimedScreensUntilAKey() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.waitMenu(1);
		phone.invoke("hideNotify");
		phone.invoke("showNotify");
		phone.waitState(13);
		assertEquals(2, phone.menu());
		// Even after 1.5 seconds with no key the screen must still be held in state 13, so the
		// timer does not restart by itself.
		Thread.sleep(1500);
		assertEquals(13, phone.state());
		phone.key('7');
		phone.waitState(5);
		assertEquals(1, phone.menu());
	}

	@Test
	public void keysReachMenusAsSoftKeysDigitsAndCodes() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.key('8');
		// The digit keys move the selection too: '8' goes down to row 1 and '2' goes back up to
		// row 0.
		assertEquals(1, phone.row());
		phone.key('2');
		assertEquals(0, phone.row());
		phone.set("connectedUser", "NICK".toCharArray());
		// Typing the code "#3000" on the main menu must clear the stored connected user.
		phone.type("#3000");
		assertNull(phone.get("connectedUser"));
		phone.key('5');
		phone.waitMenu(7);
	}

	@Test
	public void wrapLinesFillsValuesBreaksLinesAndWordsWithinTheWidth() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		Object font = phone.invoke("getFont");
		Method wrap = phone.gameClass("BaseCanvas").getMethod("wrapLines", font.getClass(), char[].class, int.class, char[][].class);
		char[][] values = {"one".toCharArray(), null};
		// "%0" is replaced by "one" and "%1" by nothing because its value is null, which gives
		// "one and !". The rest breaks into lines of at most 60 pixels.
		char[][] lines = (char[][]) wrap.invoke(null, font, "%0 and %1!\nsecond line of words here".toCharArray(), 60, values);
		assertEquals("one and !", new String(lines[0]));
		assertTrue(lines.length >= 3);
		Method width = font.getClass().getMethod("stringWidth", char[].class, int.class, int.class);
		for (char[] line : lines) {
			assertTrue(new String(line), (Integer) width.invoke(font, line, 0, line.length) <= 60);
			assertFalse(new String(line), new String(line).startsWith(" "));
		}
		// Empty text still gives exactly one line.
		assertEquals(1, ((char[][]) wrap.invoke(null, font, new char[0], 60, null)).length);
	}

	@Test
	public void scoresAreInsertedByRankAndANameKeepsOneEntry() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		// With the default table, 90000 enters as rank 4.
		assertEquals(4, phone.invoke("findOrInsertScore", "ZED".toCharArray(), 90000));
		// ZED already holds a higher score, so a lower score for the same name is refused with -1
		// rather than added as a second entry.
		assertEquals(-1, phone.invoke("findOrInsertScore", "ZED".toCharArray(), 1000));
		assertEquals(1, phone.invoke("findOrInsertScore", "ZED".toCharArray(), 130000));
		char[][] names = (char[][]) phone.get("names");
		assertEquals("ZED", new String(names[0]));
		assertEquals("ACE", new String(names[1]));
		// After ZED moves to the top, ACE drops to second and FAN becomes the tenth row.
		assertEquals("FAN", new String(names[9]));
		assertEquals(-1, phone.invoke("findOrInsertScore", "TIE".toCharArray(), 5000));
	}

	@Test
	public void loadingBarFillsAsTheStartUpEventsRun() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		int last = 0;
		int samples = 0;
		// This busy loop samples progress during start-up; -4096 readings are skipped, and every
		// other reading must not fall and must stay at or below 4096.
		while (phone.state() <= 1) {
			int progress = (Integer) phone.invoke("loadingProgress");
			if (progress != -4096) {
				assertTrue(progress + " after " + last, progress >= last && progress <= 4096);
				last = progress;
				samples++;
			}
		}
		assertTrue(samples > 0);
		phone.waitMenu(1);
		assertEquals(-4096, phone.invoke("loadingProgress"));
	}

	/**
	 * Only width and height are set, so the rectangle keeps the default origin of 0, 0.
	 */
	private static Rectangle rectangle(int width, int height) {
		Rectangle r = new Rectangle();
		r.width = width;
		r.height = height;
		return r;
	}
}
