/*
 * Checks the app's web server on localhost:8080 with a connected, paired Arduino. A command path
 * is passed to the Arduino and answered with the command, and the refresh path reports heating,
 * light and title joined by '@'. Pages are served, and a garbled request does not stop later ones.
 */
package de.galraro.smartwomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://localhost:8080" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void webCommandsReachArduinoAndPagesAreServed() throws Exception {
		Arduino arduino = Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		App.startConnectedToArduino();
		assertEquals("h frost", get("/h_frost"));
		assertEquals("h frost", App.nextCommand(arduino));
		App.idleUntil(() -> "frost".equals(MainActivity.currentHeatingStatus));
		// frost comes from the command, l_off from the Arduino's 000, and the title from its t21.5
		// and v12.6.
		assertEquals("frost@l_off@21.5\u00b0 + 12.6V", get("/refresh"));
		assertTrue(get("/").contains("/h_frost"));
		assertEquals("", get("/missing.html"));
		// Sends a line that is not HTTP, then closes; the next request must still be answered.
		try (Socket broken = new Socket("localhost", 8080)) {
			broken.getOutputStream().write("NONSENSE\r\n\r\n".getBytes());
		}
		assertTrue(get("/index.html").contains("/refresh"));
	}
}
