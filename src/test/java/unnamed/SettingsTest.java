package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Saving, settings, sound and the five languages.
 */
public class SettingsTest {
	@Test
	public void languageSoundNameScoresAndProgressSurviveARestart() throws Exception {
		delete(new File(Phone.home, ".microemulator"));
		Phone phone = Phone.start(true);
		phone.waitMenu(0);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitMenu(1);
		phone.key(Phone.SOFT_LEFT);
		phone.pastLicensorToMainMenu();
		assertEquals(5, phone.invoke("findOrInsertScore", "TOPS".toCharArray(), 70000));
		phone.choose("Nouvelle partie");
		phone.waitMenu(20);
		phone.type("22 2");
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(9);
		phone.toExit();
		phone.waitMenu(56);

		phone = Phone.start(true);
		phone.waitMenu(1);
		assertTrue(phone.text(), phone.text().startsWith("Garder le son ?"));
		phone.key(Phone.SOFT_LEFT);
		assertEquals("BA", new String((char[]) phone.invoke("getPlayerName")));
		assertEquals("TOPS", new String(((char[][]) phone.get("names"))[4]));
		assertTrue((Boolean) phone.get("vibrationOn"));
		assertEquals(1, ((int[]) phone.getStatic("BaseCanvas", "progress"))[22]);
		assertTrue(((boolean[]) phone.getStatic("BaseCanvas", "levelFlags"))[0]);
		phone.pastLicensorToMainMenu();
		assertTrue(phone.text(), phone.text().contains("Continuer"));
	}

	@Test
	public void optionsSwitchSoundAndVibrationAndSaveThem() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("Options");
		phone.waitMenu(6);
		phone.choose("Sound: off");
		phone.waitMenu(6);
		assertTrue((Boolean) phone.get("soundOn"));
		assertEquals(0, phone.get("playing"));
		assertEquals(1, phone.row());
		phone.key(Phone.FIRE);
		assertFalse((Boolean) phone.get("soundOn"));
		assertEquals(-1, phone.get("playing"));
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		assertTrue(phone.text(), phone.text().contains("Vibration: off"));
		phone.key(Phone.FIRE);
		assertTrue(phone.text(), phone.text().contains("Vibration: on"));
		phone.set("vibrationOn", Boolean.FALSE);
		phone.set("soundOn", Boolean.TRUE);
		phone.invoke("loadSettings");
		assertTrue((Boolean) phone.get("vibrationOn"));
		assertFalse((Boolean) phone.get("soundOn"));
	}

	@Test
	public void eachLanguageShowsTheMenusInIt() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.choose("Options");
		String[] back = {"Back", "Retour", "Indietro", "Zur\u00fcck", "Volver"};
		for (int language = 0; language < back.length; language++) {
			phone.waitMenu(6);
			phone.key(Phone.FIRE);
			phone.waitMenu(18);
			for (int i = 0; i < language; i++) {
				phone.key(Phone.DOWN);
			}
			phone.key(Phone.FIRE);
			phone.waitMenu(6);
			assertEquals(language, phone.get("language"));
			assertTrue(phone.text(), phone.text().endsWith(back[language] + " \n"));
		}
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(5);
		assertEquals("Salir", phone.softKey(false));
	}

	@Test
	public void resetDataBringsBackTheDefaultTableAndClearsTheGame() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.invoke("findOrInsertScore", "ZED".toCharArray(), 200000);
		phone.invoke("setPlayerName", "ZED".toCharArray());
		((int[]) phone.getStatic("BaseCanvas", "progress"))[22] = 5;
		phone.choose("Options");
		phone.waitMenu(6);
		phone.choose("Reset data");
		phone.waitMenu(62);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(6);
		assertEquals("ZED", new String(((char[][]) phone.get("names"))[0]));
		phone.choose("Reset data");
		phone.waitMenu(62);
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(63);
		assertEquals("ACE", new String(((char[][]) phone.get("names"))[0]));
		assertEquals(0, ((char[]) phone.invoke("getPlayerName")).length);
		assertEquals(0, ((int[]) phone.getStatic("BaseCanvas", "progress"))[22]);
		phone.key(Phone.FIRE);
		phone.waitMenu(6);
	}

	@Test
	public void aSaveThatFailsShowsTheMessageAndGoesOn() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.waitMenu(1);
		phone.invoke("setPlayerName", (Object) null);
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(21);
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(4);
	}

	@Test
	public void theGameRecordReadsBackWhatWasWritten() throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en");
		phone.toMainMenu();
		phone.invoke("setPlayerName", "ANNA".toCharArray());
		phone.set("connectedUser", "NICK".toCharArray());
		phone.set("pendingLevel", 7);
		int[] stats = (int[]) phone.getStatic("BaseCanvas", "progress");
		boolean[] flags = (boolean[]) phone.getStatic("BaseCanvas", "levelFlags");
		for (int i = 0; i < stats.length; i++) {
			stats[i] = i * 3 + 1;
		}
		flags[4] = true;
		flags[11] = true;
		int[] written = stats.clone();
		assertTrue((Boolean) phone.invoke("saveHighScores", -1));
		phone.invoke("setPlayerName", "X".toCharArray());
		phone.set("connectedUser", null);
		phone.set("pendingLevel", 0);
		java.util.Arrays.fill(stats, 0);
		java.util.Arrays.fill(flags, false);
		phone.invoke("loadGame");
		assertEquals("ANNA", new String((char[]) phone.invoke("getPlayerName")));
		assertEquals("NICK", new String((char[]) phone.get("connectedUser")));
		assertEquals(7, phone.get("pendingLevel"));
		assertArrayEquals(written, stats);
		assertTrue(flags[4] && flags[11] && !flags[5]);
		assertEquals(written[1], phone.getStatic("BaseCanvas", "currentSlot"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
