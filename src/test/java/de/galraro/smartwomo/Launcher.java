package de.galraro.smartwomo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as a phone would, with Bluetooth on and the stand-in Arduino
 * paired and picked earlier; with -Dchat.user, -Dchat.password and -Dchat.buddy the chat is set up
 * as the settings screen would. The main looper runs in step with real time for -Dseconds
 * (default 60) while the right-hand title is printed on each change. Not part of the test run:
 * mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		App.storeArduinoPick();
		String chatUser = System.getProperty("chat.user");
		if (chatUser != null) {
			// A missing password or buddy becomes an empty string.
			App.storeChat(chatUser, System.getProperty("chat.password", ""), System.getProperty("chat.buddy", ""));
		}
		ActivityController<MainActivity> app = App.start(true);
		TextView title = app.get().findViewById(R.id.title_right_text);
		// Starts empty so the first title is printed.
		String shown = "";
		// Steps of 100 ms, so the default 60 s is 600 steps.
		long steps = Long.getLong("seconds", 60) * 10;
		for (long i = 0; i < steps; i++) {
			Thread.sleep(100);
			// Sleeping and advancing the looper by the same 100 ms keeps the app's timers in step
			// with real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!title.getText().toString().equals(shown)) {
				shown = title.getText().toString();
				System.out.println("[smart WoMo] " + shown);
			}
		}
		app.pause().stop().destroy();
	}
}
