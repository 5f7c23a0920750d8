package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start(new File("target/test-home/front"), "UNITYLANGUAGE: en");
	}

	@Test
	public void startsThroughPromptLicensorAndDeveloperToMainMenu() throws Exception {
		phone.toMainMenu();
		assertTrue(phone.text(), phone.text().startsWith("Select level"));
		assertEquals("OK", phone.softKey(true));
	}
}
