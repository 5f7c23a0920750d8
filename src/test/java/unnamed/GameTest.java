/*
 * Plays the game end to end under the emulator through the Phone helper. Tests reach the public
 * fields of the player and other entities by reflection and read BaseCanvas statics to check
 * positions, counters, money and level numbers. Positions are world units with 8 fraction bits,
 * which is why pixel values are shifted left by 8. Some tests move the player by writing posX or
 * posY directly and then sleep, so the game loop can react in the next frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The game: new game, play, end of level, shop, pause, continue, demo.
 */
public class GameTest {
	/**
	 * Player y while standing on the first level's floor: 276 px, which is 70656 in world units.
	 */
	private static final int FLOOR = 276 << 8;

	/** From the main menu through New game and name entry into the first level. */
	private static Phone newGame(Phone phone, String keys) throws Exception {
		phone.toMainMenu();
		phone.choose("New game");
		phone.waitMenu(20);
		// The keys typed become the player's name; SOFT_LEFT then confirms it, and state 9 is
		// gameplay.
		phone.type(keys);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(9);
		return phone;
	}

	private static Object player(Phone phone) throws Exception {
		return phone.getStatic("BaseCanvas", "player");
	}

	private static int get(Object o, String name) throws Exception {
		// getField only finds public fields, which is why the entity fields these tests touch must
		// stay public.
		Field f = o.getClass().getField(name);
		return f.getInt(o);
	}

	private static void set(Object o, String name, int value) throws Exception {
		o.getClass().getField(name).setInt(o, value);
	}

	private static int stat(Phone phone, String array, int i) throws Exception {
		return ((int[]) phone.getStatic("BaseCanvas", array))[i];
	}

	@Test
	public void newGameAsksForANameAndPlaysTheFirstLevel() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("New game");
		phone.waitMenu(20);
		// With an empty name there is no left soft key, so the name cannot be confirmed yet.
		assertNull(phone.softKey(true));
		phone.type("22 2");
		// Multi-tap entry: "22" gives B, the space ends that letter and the next "2" gives A.
		assertEquals("BA", new String((char[]) phone.get("nameInput")));
		phone.key(Phone.SOFT_RIGHT);
		assertEquals("B", new String((char[]) phone.get("nameInput")));
		phone.type("666");
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(9);
		assertEquals("BO", new String((char[]) phone.invoke("getPlayerName")));
		assertEquals(0, phone.getStatic("BaseCanvas", "currentLevel"));
		assertEquals(20, phone.getStatic("UiView", "mapCols"));

		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(39);
		phone.choose("Main menu");
		phone.waitMenu(5);
		phone.choose("New game");
		// A second New game goes to menu 19 instead of name entry, and SOFT_RIGHT backs out to the
		// main menu.
		phone.waitMenu(19);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
	}

	@Test
	public void playerStandsWalksJumpsAndCollectsEachPickupOnce() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		Object p = player(phone);
		Thread.sleep(500);
		assertEquals(FLOOR, get(p, "posY"));
		int x = get(p, "posX");
		phone.hold(Phone.RIGHT, 400);
		assertTrue(get(p, "posX") > x);
		assertEquals(FLOOR, get(p, "posY"));
		phone.call("keyPressed", Phone.UP);
		int top = FLOOR;
		// The loop polls every 10 ms for up to a second and keeps the smallest y, since y grows
		// downward. It stops as soon as the player is more than one 16 px tile above the floor.
		for (long end = System.currentTimeMillis() + 1000; top >= FLOOR - (16 << 8) && System.currentTimeMillis() < end; Thread.sleep(10)) {
			top = Math.min(top, get(p, "posY"));
		}
		phone.call("keyReleased", Phone.UP);
		assertTrue("the jump rises more than a tile", top < FLOOR - (16 << 8));
		Thread.sleep(1500);
		assertEquals(FLOOR, get(p, "posY"));

		phone.hold(Phone.LEFT, 4000);
		// With the wall edge at 16 px and a half-width of 6 px, the left limit is 22 px, which is
		// 5632 in world units.
		assertEquals("half the player's width right of the wall at 16 px", 22 << 8, get(p, "posX"));

		int coins = stat(phone, "levelStats", 4);
		Object[] entities = (Object[]) phone.getStatic("BaseCanvas", "entities");
		for (int i = 0; i < (Integer) phone.getStatic("BaseCanvas", "entityCount"); i++) {
			Object e = entities[i];
			// An active pickup of category 7, subtype 0 counts as a coin for this test.
			if (get(e, "cat") == 7 && get(e, "sub") == 0 && e.getClass().getField("active").getBoolean(e)) {
				set(p, "posX", get(e, "posX"));
				set(p, "posY", get(e, "posY"));
				// The player is placed on the coin again after the first wait. The counter must
				// then still rise by exactly one, which shows the coin is taken once.
				Thread.sleep(300);
				set(p, "posX", get(e, "posX"));
				set(p, "posY", get(e, "posY"));
				Thread.sleep(300);
				assertEquals(coins + 1, stat(phone, "levelStats", 4));
				// Slot 6 holds 10 after one coin, the same value GameTables puts in column 0 of
				// row 0.
				assertEquals(10, stat(phone, "levelStats", 6));
				return;
			}
		}
		throw new AssertionError("no coin in level 0");
	}

	@Test
	public void enemiesHurtFromTheSideAndFallToAJumpFromAbove() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		Object p = player(phone);
		Object[] entities = (Object[]) phone.getStatic("BaseCanvas", "entities");
		Object enemy = null;
		for (int i = 0; enemy == null; i++) {
			// The first actor of category 0 with a subtype of at least 3 is used as the enemy; the
			// loop assumes level 0 has one.
			if (get(entities[i], "cat") == 0 && get(entities[i], "sub") >= 3) {
				enemy = entities[i];
			}
		}
		int hp = (Integer) phone.getStatic("BaseCanvas", "hitPoints");
		set(p, "posX", get(enemy, "posX"));
		Thread.sleep(200);
		// Touching the enemy from the side costs one hit point.
		assertEquals(hp - 1, phone.getStatic("BaseCanvas", "hitPoints"));
		set(p, "posX", 40 << 8);
		// hurtTimer is cleared after moving away, so the next contact is judged again instead of
		// falling inside the hurt period.
		phone.setStatic("BaseCanvas", "hurtTimer", 0);
		set(p, "posX", get(enemy, "posX"));
		set(p, "posY", get(enemy, "posY") - (30 << 8));
		set(p, "vy", 4 << 8);
		Thread.sleep(500);
		assertEquals(1, stat(phone, "levelStats", 0));
		// The stomp defeats the enemy (slot 0 becomes 1) and costs no hit point.
		assertEquals(hp - 1, phone.getStatic("BaseCanvas", "hitPoints"));
	}

	@Test
	public void aLevelEndsWithResultsAndShopThenTheNextLevelLoads() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		phone.toExit();
		phone.waitMenu(56);
		assertEquals(8, phone.state());
		assertTrue(((boolean[]) phone.getStatic("BaseCanvas", "levelFlags"))[0]);
		assertEquals(1, stat(phone, "progress", 22));
		assertEquals(1, stat(phone, "progress", 1));
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(54);
		assertTrue(phone.text(), phone.text().startsWith("Enemies: 0/1"));
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(49);
		// The first shop row shows the price 120 that GameTables gives row 14, column 11.
		assertEquals("Extra hit point  $120 ", phone.text().split("\n")[0]);
		phone.key(Phone.FIRE);
		// With the money earned so far the purchase is refused, so progress slot 3 stays 0.
		assertEquals(0, stat(phone, "progress", 3));
		phone.setStatic("BaseCanvas", "money", 150);
		phone.invoke("showMenu", 49);
		assertEquals("OK", phone.softKey(true));
		phone.key(Phone.FIRE);
		// 150 minus the price of 120 leaves 30, and progress slot 3 records the purchase.
		assertEquals(30, phone.getStatic("BaseCanvas", "money"));
		assertEquals(1, stat(phone, "progress", 3));
		phone.choose("Next level");
		phone.waitState(9);
		assertEquals(1, phone.getStatic("BaseCanvas", "currentLevel"));
		assertEquals(24, phone.getStatic("UiView", "mapCols"));
		// Level 1 loads its 24-column map, and the player starts it with 3 hit points.
		assertEquals(3, phone.getStatic("BaseCanvas", "hitPoints"));
	}

	@Test
	public void deathOffersRetryOrQuitAndQuitLeadsToContinue() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		set(player(phone), "posY", 400 << 8);
		phone.waitMenu(57);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(9);
		assertEquals(0, phone.getStatic("BaseCanvas", "currentLevel"));
		// Retrying with SOFT_LEFT restarts level 0 with the state stack emptied.
		assertEquals(0, phone.get("stackTop"));
		set(player(phone), "posY", 400 << 8);
		phone.waitState(8);
		phone.waitMenu(57);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
		phone.choose("Continue");
		phone.waitMenu(7);
		phone.key(Phone.FIRE);
		phone.startLevel();
		// Continue leads through menu 7, and FIRE there starts level 1.
		assertEquals(1, phone.getStatic("BaseCanvas", "currentLevel"));
	}

	@Test
	public void pauseResumesShowsInfoSwitchesSoundAndQuits() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(39);
		assertEquals(7, phone.state());
		phone.choose("Level info");
		phone.waitMenu(41);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(39);
		phone.choose("Help");
		phone.waitMenu(44);
		phone.key(Phone.FIRE);
		phone.waitMenu(14);
		phone.key(Phone.FIRE);
		assertEquals(14, phone.menu());
		phone.key(Phone.FIRE);
		phone.waitMenu(44);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(39);
		phone.choose("Sound: off");
		// The entry reads "Sound: off" while the sound is off, and choosing it turns the sound on.
		assertTrue((Boolean) phone.get("soundOn"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(9);
		assertEquals(1, phone.get("playing"));

		phone.invoke("hideNotify");
		phone.invoke("showNotify");
		// Hiding and showing the MIDlet during play puts it into the pause state 7 on menu 39.
		phone.waitState(7);
		assertEquals(39, phone.menu());
		phone.choose("Continue");
		phone.waitState(9);
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(39);
		phone.choose("Main menu");
		phone.waitMenu(5);
		assertEquals(0, phone.get("stackTop"));
	}

	@Test
	public void finishingTheLastLevelEntersTheScoreIntoTheTable() throws Exception {
		// "333" is multi-tap for F, the name looked for in the final table.
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "333");
		boolean[] flags = (boolean[]) phone.getStatic("BaseCanvas", "levelFlags");
		// The pack has 12 levels, 0 to 11. Each level but the last is followed by the shop menu 49
		// and Next level.
		for (int level = 0; level < 12; level++) {
			assertEquals(level, phone.getStatic("BaseCanvas", "currentLevel"));
			assertEquals(0, phone.get("stackTop"));
			phone.finishLevel();
			if (level < 11) {
				phone.waitMenu(49);
				phone.choose("Next level");
				phone.waitState(9);
			}
		}
		phone.waitMenu(12);
		assertEquals(6, phone.state());
		assertTrue(flags[11]);
		// The final score enters the table as the eighth row under the name F.
		assertTrue(phone.text(), phone.text().contains("8. F - 12000"));
		// FIRE is pressed at most three times, and only while menu 12 is still showing.
		for (int i = 0; i < 3 && phone.menu() == 12; i++) {
			phone.key(Phone.FIRE);
		}
		phone.waitMenu(5);
		// After the whole pack is finished, the main menu no longer offers Continue.
		assertFalse(phone.text().contains("Continue"));
		assertNotNull(phone.invoke("getBackground"));
	}

	@Test
	public void demoStartsLevelOneFromTheDeveloperScreenAndOffersThreeLevels() throws Exception {
		// The demo-mode property changes the flow: FIRE on menu 4 starts level 1 through state 2
		// without a name entry.
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en", "UNITYDEMOMODE: Y");
		phone.waitMenu(1);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(4);
		phone.key(Phone.FIRE);
		phone.waitState(2);
		phone.waitState(9);
		assertEquals(1, phone.getStatic("BaseCanvas", "currentLevel"));
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(39);
		phone.choose("Main menu");
		phone.waitMenu(5);
		assertFalse(phone.text().contains("New game"));
		phone.choose("Select level");
		phone.waitMenu(7);
		// The demo level list has exactly three rows.
		assertEquals(3, phone.text().split("\n").length);
		phone.choose("3.");
		phone.startLevel();
		assertEquals(3, phone.getStatic("BaseCanvas", "currentLevel"));
		phone.finishLevel();
		// Finishing a demo level goes straight back to the main menu, without results or the shop.
		phone.waitMenu(5);
		assertNotNull(phone.invoke("getBackground"));
	}

	@Test
	public void eachLevelOfThePackLoadsItsOwnMap() throws Exception {
		Phone phone = newGame(Phone.start(false, "UNITYLANGUAGE: en"), "2");
		// Expected column count of each level's map, indexed by level number.
		int[] columns = {20, 24, 30, 40, 44, 48, 52, 56, 60, 66, 72, 80};
		for (int level = 1; level < 12; level++) {
			phone.key(Phone.SOFT_LEFT);
			phone.waitMenu(39);
			phone.setStatic("BaseCanvas", "selectedLevel", level);
			phone.setStatic("BaseCanvas", "currentLevel", -1);
			// Leaving the pause and replacing the state with 10 loads selectedLevel and ends in
			// state 9.
			phone.invoke("popState");
			phone.invoke("replaceState", 10);
			phone.waitState(9);
			assertEquals(columns[level], phone.getStatic("UiView", "mapCols"));
			Object exit = phone.getStatic("BaseCanvas", "exitNode");
			// Shift binds looser than +, so this is ((cols - 3) * 16 + 8) << 8. For example, level
			// 1 with 24 columns gives 344 px, which is 88064 in world units, and a tolerance of 8
			// px.
			assertEquals((columns[level] - 3) * 16 + 8 << 8, get(exit, "speed"), 8 << 8);
		}
	}
}
