/*
 * Runs the app's chat against a live XMPP server on localhost:5222. Before each test the owner
 * account logs in over TLS and every chat message it receives is queued; after each test the owner
 * logs out and the app's chat service is destroyed. Each test stores the van's chat account,
 * starts the app and waits for its login. It then sends commands as the owner and waits for
 * replies that contain a known text.
 */
package de.galraro.smartwomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat jobs against the Prosody of scripts/prosody.sh; the owner is played by this test. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private static final String VAN = "womo@localhost";
	private static final String OWNER = "besitzer@localhost";

	/**
	 * Filled on Smack's threads and drained by awaitReply on the test thread.
	 */
	private final BlockingQueue<String> ownerReceived = new LinkedBlockingQueue<String>();
	private XMPPTCPConnection owner;

	@Before
	public void ownerLogsIn() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		// With required, the login fails if the server offers no TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		owner = new XMPPTCPConnection(config);
		owner.connect();
		owner.login("besitzer", "besitzer");
		// Chats opened by either side are caught, since createdLocally is ignored; every message
		// body lands in ownerReceived.
		ChatManager.getInstanceFor(owner).addChatListener((chat, createdLocally) ->
				chat.addMessageListener((c, message) -> ownerReceived.add(message.getBody())));
	}

	@After
	public void logOut() throws Exception {
		owner.disconnect();
		// The chat service is held statically, and awaitLogin accepts any connected Singleton;
		// without this the next test could see this test's login.
		if (UserChatService.Singleton != null) UserChatService.Singleton.destroy();
	}

	private static void awaitLogin() throws Exception {
		// Waits up to 15 seconds for the app's chat login, then 300 ms more before the owner
		// speaks.
		App.idleUntil(() -> UserChatService.Singleton != null && UserChatService.Singleton.isConnected());
		Thread.sleep(300);
	}

	private void say(String text) throws Exception {
		// Sent to the van's account as a plain chat message.
		Message message = new Message(VAN, Message.Type.chat);
		message.setBody(text);
		owner.sendPacket(message);
	}

	/** Waits for the app's message that contains the text, running the app meanwhile. */
	private String awaitReply(String text) throws Exception {
		// Up to 150 polls of 100 ms, about 15 seconds. Messages without the text are discarded, so
		// a later awaitReply sees only what arrived after the matched one.
		for (int i = 0; i < 150; i++) {
			App.idle();
			String body = ownerReceived.poll(100, TimeUnit.MILLISECONDS);
			if (body != null && body.contains(text)) return body;
		}
		throw new AssertionError("no reply with: " + text);
	}

	@Test
	public void savedSettingsStartChat() throws Exception {
		App.storeArduinoPick();
		ActivityController<MainActivity> main = App.start(true);
		// The discoverable menu item opens the settings screen; the test takes the recorded intent
		// and runs SettingsActivity itself.
		shadowOf(main.get()).clickMenuItem(R.id.discoverable);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Main is paused and stopped as if the settings screen covered it, and is brought back
		// after the save.
		main.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((CheckBox) settings.findViewById(R.id.useChatButton)).setChecked(true);
		((EditText) settings.findViewById(R.id.chatUser)).setText(VAN);
		((EditText) settings.findViewById(R.id.chatPassword)).setText("womo");
		((EditText) settings.findViewById(R.id.chatBuddy)).setText(OWNER);
		settings.findViewById(R.id.save).performClick();
		assertTrue(settings.isFinishing());
		main.restart().resume();

		assertTrue(App.preferences().getBoolean(MainActivity.PREFS_USECHAT, false));
		// Saving the chat settings must keep the Arduino pick stored earlier.
		assertEquals(App.ARDUINO_ADDRESS, App.preferences().getString(MainActivity.PREFS_ARDUINO_MACADDRESS, null));
		awaitLogin();
		say("hilfe");
		awaitReply("Du kannst folgende Kommandos eingeben:");
	}

	@Test
	public void chatCommandsSteerTheVan() throws Exception {
		App.storeChat(VAN, "womo", OWNER);
		Arduino arduino = Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		App.startConnectedToArduino();
		awaitLogin();
		say("info");
		awaitReply("Der Diebstahlalarm ist ausgeschaltet.");
		say("h warm");
		awaitReply(MainActivity.HeatingWasSwitchedToWarmMode);
		assertEquals("h warm", App.nextCommand(arduino));
		say("l an");
		// The chat command "l an" reaches the Arduino as "sa on".
		assertEquals("sa on", App.nextCommand(arduino));
		say("bitte kaffee");
		// An unknown command gets two replies, the refusal and then the help text; since
		// awaitReply discards as it goes, this order matters.
		awaitReply("Ich habe dein Kommando nicht erkannt.");
		awaitReply("Du kannst folgende Kommandos eingeben:");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(App.ARDUINO_ADDRESS);
		// Closing the feeder ends the app's read of the Arduino link, which then counts as lost.
		shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder().close();
		App.idleUntil(() -> MainActivity.connectionStatusOnUi.equals("nicht verbunden"));
		say("h frost");
		// With no link, the command is answered with the hint.
		awaitReply(MainActivity.HintNoConnectionToArduino);
	}

	@Test
	public void movedVanRaisesAlarm() throws Exception {
		App.storeChat(VAN, "womo", OWNER);
		// No Arduino is paired here; the alarm is raised from a location fix.
		ActivityController<MainActivity> main = App.start(true);
		awaitLogin();
		say("a an");
		awaitReply(MainActivity.AlarmWasSwitchedOn);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.5);
		location.setLongitude(11.25);
		LocationManager locations = (LocationManager) MainActivity.uiController.getSystemService(Context.LOCATION_SERVICE);
		// The fix after switching the alarm on raises it, and the alarm text carries a maps link
		// with latitude and longitude joined by '+', here 47.5+11.25.
		shadowOf(locations).simulateLocation(location);
		String alarm = awaitReply("ACHTUNG: DAS WOHNMOBIL WIRD BEWEGT !");
		assertTrue(alarm.contains("http://maps.google.com/maps?q=47.5+11.25"));
		say("a aus");
		awaitReply(MainActivity.AlarmWasSwitchedOff);

		say("a an");
		awaitReply(MainActivity.AlarmWasSwitchedOn);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.useChatButton)).setChecked(false);
		settings.findViewById(R.id.save).performClick();
		main.pause().stop().restart().resume(); // chat is off now, the alarm still on
		Location moved = new Location(location);
		moved.setLatitude(47.6);
		// The new fix is 0.1 degree further north and dated one minute after the first in elapsed
		// realtime.
		moved.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() + TimeUnit.MINUTES.toNanos(1));
		shadowOf(locations).simulateLocation(moved); // moved again: no one to tell, the app runs on
		// There is no assertion: the test passes if handling the move with chat off throws
		// nothing.
		App.idle();
	}

	@Test
	public void lowPhoneBatteryWarnsOwner() throws Exception {
		App.storeChat(VAN, "womo", OWNER);
		App.start(true);
		awaitLogin();
		MainActivity.uiController.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 10).putExtra("scale", 100));
		awaitReply("ACHTUNG: Der Smartphone Akku ist fast leer !");
		say("info");
		awaitReply("Der Smartphone Akku ist bei 10 %.");
	}
}
