package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StubServer;

/**
 * The online screens against the stand-in server, started here on a free local port.
 */
public class OnlineTest {
	StubServer server;

	@Before
	public void startServer() throws Exception {
		this.server = StubServer.start(0);
	}

	@After
	public void stopServer() {
		this.server.stop();
		System.clearProperty("stub.services");
		System.clearProperty("stub.delayMs");
	}

	private Phone start(String carrier, String user) throws Exception {
		Phone phone = Phone.start(false, "UNITYLANGUAGE: en", "UNITYENTRYPOINT: http://127.0.0.1:" + this.server.port() + "/game",
				"UNITYUSERID: " + user, "UNITYDEVICEID: 1001", "UNITYGAMEID: 42", "UNITYCARRIER: " + carrier);
		phone.waitMenu(1);
		phone.key(Phone.SOFT_RIGHT);
		return phone;
	}

	/** From the first start's login through name entry to the welcome screen. */
	private Phone register(String carrier, String user, String keys) throws Exception {
		Phone phone = start(carrier, user);
		phone.waitMenu(24);
		phone.key(Phone.FIRE);
		phone.waitMenu(25);
		phone.type(keys);
		phone.key(Phone.SOFT_LEFT);
		return phone;
	}

	@Test
	public void firstStartLogsInRegistersANameAndGoesOnToTheGame() throws Exception {
		Phone phone = register("IPC", "15550000001", "22 666 22");
		phone.waitMenu(29);
		assertEquals("Welcome, BOB! \n", phone.text());
		assertEquals("BOB", new String((char[]) phone.get("connectedUser")));
		phone.key(Phone.SOFT_LEFT);
		phone.pastLicensorToMainMenu();
		assertTrue(phone.text(), phone.text().contains("Online"));
		assertTrue(phone.text(), !phone.text().contains("High scores"));
	}

	@Test
	public void aNameTakenByAnotherSubscriberIsRefused() throws Exception {
		register("IPC", "15550000001", "22 666 22").waitMenu(29);
		Phone phone = register("IPC", "15550000009", "22 666 22");
		phone.waitMenu(27);
		assertEquals("Nickname BOB is already taken \n", phone.text());
		phone.key(Phone.FIRE);
		phone.waitMenu(25);
	}

	@Test
	public void passwordCarrierAsksForAPasswordAndListsServices() throws Exception {
		System.setProperty("stub.services", "News,Ringtones");
		Phone phone = start("CNG", "15550000002");
		phone.waitMenu(24);
		phone.key(Phone.FIRE);
		phone.waitMenu(25);
		phone.type("22 666");
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(26);
		phone.type("555");
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(29);
		phone.invoke("showMenu", 35);
		phone.choose("My services");
		phone.waitMenu(37);
		assertTrue(phone.text(), phone.text().endsWith(" News,Ringtones \n"));
		System.clearProperty("stub.services");
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(35);
		phone.choose("My services");
		phone.waitMenu(36);
	}

	@Test
	public void ratingScoresAndASubmittedScoreShowTheirScreens() throws Exception {
		Phone phone = register("IPC", "15550000003", "33 2");
		phone.waitMenu(29);
		phone.invoke("showMenu", 35);
		phone.choose("Rate this game");
		phone.waitMenu(30);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitMenu(31);
		assertTrue(phone.text(), phone.text().contains("4 - Good"));
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(35);
		phone.invoke("setReturnState", 59, 52);
		phone.invoke("submitScore", 4200);
		phone.waitMenu(61);
		assertTrue(phone.text(), phone.text().contains("Score 4200 submitted"));
		phone.invoke("showMenu", 35);
		phone.choose("Online scores");
		phone.waitMenu(34);
		assertEquals("1. EA - 4200 \n", phone.text());
		assertEquals("Your rank: 1", new String(((char[][]) phone.get("menuLines"))[0]));
	}

	@Test
	public void aFinishedGameAsksThenSubmitsTheScore() throws Exception {
		Phone phone = register("IPC", "15550000006", "5");
		phone.waitMenu(29);
		phone.key(Phone.SOFT_LEFT);
		phone.pastLicensorToMainMenu();
		phone.choose("New game");
		phone.waitState(9);
		int[] progress = (int[]) phone.getStatic("BaseCanvas", "progress");
		progress[22] = 11;
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(39);
		phone.choose("Main menu");
		phone.waitMenu(5);
		phone.choose("Continue");
		phone.waitMenu(7);
		phone.choose("11.");
		phone.startLevel();
		phone.finishLevel();
		phone.waitMenu(59);
		assertEquals(6, phone.state());
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(61);
		assertTrue(phone.text(), phone.text().startsWith("Score 1000 submitted."));
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(52);
		assertTrue(phone.text(), phone.text().startsWith("1. Green Hills"));
		phone.key(Phone.FIRE);
		phone.startLevel();
		assertEquals(1, phone.getStatic("BaseCanvas", "currentLevel"));
	}

	@Test
	public void withoutTheServerLoginRatingAndSubmissionFail() throws Exception {
		this.server.stop();
		Phone phone = start("IPC", "15550000004");
		phone.waitMenu(28);
		assertTrue((Boolean) phone.get("playOffline"));
		phone.set("playOffline", Boolean.FALSE);
		phone.invoke("showMenu", 30);
		phone.key(Phone.FIRE);
		phone.waitMenu(33);
		phone.invoke("setReturnState", 59, 52);
		phone.invoke("submitScore", 100);
		phone.waitMenu(60);
		phone.invoke("showMenu", 25);
		phone.type("22");
		phone.key(Phone.SOFT_LEFT);
		phone.waitMenu(27);
		phone.key(Phone.FIRE);
		phone.pastLicensorToMainMenu();
		assertFalse(phone.text(), phone.text().contains("Online"));
		phone.choose("New game");
		phone.waitMenu(20);
	}

	@Test
	public void continueOnTheWaitScreenDropsTheLateResultAndTheTimeoutFails() throws Exception {
		Phone phone = register("IPC", "15550000005", "44");
		phone.waitMenu(29);
		System.setProperty("stub.delayMs", "1500");
		phone.invoke("showMenu", 30);
		phone.key(Phone.FIRE);
		phone.waitMenu(22);
		assertEquals("Continue", phone.softKey(false));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMenu(30);
		Thread.sleep(2500);
		assertEquals(30, phone.menu());
		assertEquals(-1, phone.get("pendingRequestId"));
		phone.key(Phone.FIRE);
		phone.waitMenu(22);
		phone.set("elapsedTime", 60000);
		phone.waitMenu(33);
	}
}
