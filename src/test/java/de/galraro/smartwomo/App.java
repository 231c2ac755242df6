package de.galraro.smartwomo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app under Robolectric as the phone does; shared by the tests and the Launcher. */
final class App {
	static final String ARDUINO_ADDRESS = "00:06:66:01:02:03";
	static final String ARDUINO_NAME = "WoMo-Arduino";

	private App() {
	}

	/** The app's own preferences, those of MainActivity.getPreferences(MODE_PRIVATE). */
	static SharedPreferences preferences() {
		// Activity.getPreferences names its file after the activity class, hence "MainActivity".
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	/** Starts MainActivity from the manifest's launcher entry, its static state new as in a new process. */
	static ActivityController<MainActivity> start(boolean bluetoothOn) {
		// These statics outlive a test in the same JVM, so each start resets them.
		MainActivity.switchAIsOn = false;
		MainActivity.alertWasRaised = false;
		UserChatService.useChat = false;
		UserChatService.myChatUser = UserChatService.myChatPassword = UserChatService.chatBuddy = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, resume and visible. idle() then runs what these posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return controller;
	}

	/** Stores the Arduino's address as an earlier pick did. */
	static void storeArduinoPick() {
		preferences().edit().putString(MainActivity.PREFS_ARDUINO_MACADDRESS, ARDUINO_ADDRESS).commit();
	}

	/** Stores the chat account as the settings screen does. */
	static void storeChat(String user, String password, String buddy) {
		preferences().edit().putBoolean(MainActivity.PREFS_USECHAT, true).putString(MainActivity.PREFS_CHATUSER, user)
				.putString(MainActivity.PREFS_CHATPASSWORD, password).putString(MainActivity.PREFS_CHATBUDDY, buddy).commit();
	}

	/** Starts the app with the Arduino picked earlier and runs its timer's first connect. */
	static MainActivity startWithArduinoPicked() {
		storeArduinoPick();
		MainActivity activity = start(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return activity;
	}

	static void startConnectedToArduino() throws InterruptedException {
		startWithArduinoPicked();
		// The link thread is a real thread, so this waits in real time.
		idleUntil(() -> MainActivity.connectionStatusOnUi.startsWith("verbunden mit"));
	}

	/** The next command that reached the Arduino, past the timer's status requests "s". */
	static String nextCommand(Arduino arduino) throws InterruptedException {
		// This waits up to 150 × 100 ms = 15 s. It gives null on timeout, so the caller's
		// assertEquals fails.
		for (int i = 0; i < 150; i++) {
			idle();
			String command = arduino.commands.poll(100, TimeUnit.MILLISECONDS);
			if (command != null && !command.equals("s")) return command;
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 15 seconds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			// The sleep lets the app's real threads work. idle() then runs what they posted to the
			// main looper.
			Thread.sleep(100);
			idle();
		}
		// Fails the test if the 15 s pass without the condition holding.
		assertTrue(condition.getAsBoolean());
	}
}
