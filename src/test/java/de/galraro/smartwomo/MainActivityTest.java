/*
 * Drives MainActivity under Robolectric through what a user sees: the title bar, the four heating
 * toggles and the light toggle, the Bluetooth enable request, the pick in DeviceListActivity, and
 * status lines from the Arduino. Some tests pair the Arduino, which answers each command with a
 * status line. Others write status text straight into the socket's input feeder. App.nextCommand
 * returns what reached the Arduino, skipping status requests.
 */
package de.galraro.smartwomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String title(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ToggleButton toggle(int id) {
		// Reads the toggles through the static MainActivity.uiController, so a test needs no
		// reference to the activity.
		return MainActivity.uiController.findViewById(id);
	}

	private static void assertToggles(boolean off, boolean frost, boolean night, boolean warm) {
		assertEquals(off, toggle(R.id.heatingOff).isChecked());
		assertEquals(frost, toggle(R.id.heatingFrost).isChecked());
		assertEquals(night, toggle(R.id.heatingNight).isChecked());
		assertEquals(warm, toggle(R.id.heatingWarm).isChecked());
	}

	@Test
	public void startShowsMainScreen() {
		MainActivity a = App.start(true).get();
		assertEquals("smart WoMo", title(a, R.id.title_left_text));
		assertEquals("nicht verbunden", title(a, R.id.title_right_text));
		String[] words = {"Aus", "Frost", "Nacht", "Warm", "Licht"};
		int[] ids = {R.id.heatingOff, R.id.heatingFrost, R.id.heatingNight, R.id.heatingWarm, R.id.switchA};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(words[i], toggle(ids[i]).getText().toString());
		}
	}

	@Test
	public void bluetoothOffAsksToEnableAndRefusalEnds() {
		MainActivity a = App.start(false).get();
		// With Bluetooth off, the start must ask for it to be enabled through a started-for-result
		// intent; refusing ends the app with a toast.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pickedArduinoIsStoredConnectedAndAskedForStatus() throws Exception {
		Arduino arduino = Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		MainActivity a = App.start(true).get();
		shadowOf(a).clickMenuItem(R.id.scan);
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		ListView devices = list.findViewById(R.id.devices);
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:0A:0B:0C");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		App.idle();
		// The paired Arduino comes first because bonded devices are listed before discovery
		// results.
		assertEquals(App.ARDUINO_NAME + "\n" + App.ARDUINO_ADDRESS, devices.getItemAtPosition(0));
		// The found device has no name set, so its entry starts with "null".
		assertEquals("null\n00:06:66:0A:0B:0C", devices.getItemAtPosition(1));
		// Tapping row 0 picks the Arduino; only the position is used, so the view may be null.
		devices.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(App.ARDUINO_ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// The list's result is handed to MainActivity as if the list had closed; main stores the
		// address and connects.
		shadowOf(a).receiveResult(request.intent, shadowOf(list).getResultCode(), result);
		assertEquals(App.ARDUINO_ADDRESS, App.preferences().getString(MainActivity.PREFS_ARDUINO_MACADDRESS, null));
		App.idleUntil(() -> title(a, R.id.title_right_text).equals("verbunden mit: " + App.ARDUINO_NAME));
		// Five more seconds let the app's timer send its first status request, "s".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("s", arduino.commands.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void arduinoStatusIsShownAndLostLinkClearsIt() throws Exception {
		App.startConnectedToArduino();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(App.ARDUINO_ADDRESS);
		// No Arduino thread is paired here; bytes written to the input feeder reach the app as if
		// the Arduino had sent them.
		OutputStream arduinoSays = shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
		MainActivity a = MainActivity.uiController;

		// 444 is warm and 999 light on, so only the warm toggle and the light are checked; the
		// title joins temperature and voltage as "21.5° + 12.6V".
		arduinoSays.write("444 t21.5 v12.6 999".getBytes());
		App.idleUntil(() -> title(a, R.id.title_right_text).equals("21.5\u00b0 + 12.6V"));
		assertToggles(false, false, false, true);
		assertTrue(toggle(R.id.switchA).isChecked());

		// The volt token v1x.2.6 is malformed: the title takes the new temperature 20.0 but keeps
		// 12.6V from the line before.
		arduinoSays.write("222 t20.0 v1x.2.6".getBytes());
		App.idleUntil(() -> title(a, R.id.title_right_text).equals("20.0\u00b0 + 12.6V"));

		// Closing the feeder ends the app's read; the link counts as lost and all four heating
		// toggles clear.
		arduinoSays.close();
		App.idleUntil(() -> title(a, R.id.title_right_text).equals("nicht verbunden"));
		assertToggles(false, false, false, false);
	}

	@Test
	public void failedConnectShowsNotConnected() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(App.ARDUINO_ADDRESS);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
		// The socket the app will use is made to block in connect, so the title stays at "verbinde
		// ...".
		shadowOf(socket).blockConnect();
		MainActivity a = App.startWithArduinoPicked();
		assertEquals("verbinde ...", title(a, R.id.title_right_text));
		socket.close(); // the connect fails
		App.idleUntil(() -> title(a, R.id.title_right_text).equals("nicht verbunden"));
	}

	@Test
	public void heatingToggleSendsCommand() throws Exception {
		Arduino arduino = Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		App.startConnectedToArduino();
		// Warm is checked without a click; the click on frost must then send "h frost" and leave
		// frost the only checked toggle.
		toggle(R.id.heatingWarm).setChecked(true);
		toggle(R.id.heatingFrost).performClick();
		assertEquals("h frost", App.nextCommand(arduino));
		assertToggles(false, true, false, false);
	}

	@Test
	public void lightToggleSwitchesOnAndOff() throws Exception {
		Arduino arduino = Arduino.pair(App.ARDUINO_ADDRESS, App.ARDUINO_NAME);
		App.startConnectedToArduino();
		toggle(R.id.switchA).performClick();
		assertEquals("sa on", App.nextCommand(arduino));
		// The second click sends "sa off"; the wait then lets the switch settle at unchecked.
		toggle(R.id.switchA).performClick();
		assertEquals("sa off", App.nextCommand(arduino));
		App.idleUntil(() -> !toggle(R.id.switchA).isChecked());
	}
}
